/*
 * Presents a radio station's playlist, drives playback through a bound audio service, and trades
 * playlist data with a playlist manager service over local broadcasts. onCreate builds the
 * playlist from resources or asks the manager to load or expand it. onStart binds the player and
 * registers the receivers, and onStop saves state, unbinds and unregisters them. Broadcasts and
 * service callbacks push updates into the list adapter, title, time text and play/pause buttons.
 * Pending autoplay is run by whichever of onServiceConnected or refreshList first has both a
 * playlist and a service, and then cleared. Track info lookups use managed dialog 3 as a spinner,
 * which showTrackInfo later swaps for dialog 2 with the fetched fields.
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
 *  Radio player activity.
 *
 *  @see Radio94186_PlaylistManager
 *  @see AudioService
 */
public class Radio94186 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**  Debug flag. */
    private static boolean debugEnabled = true;

    /**  ParentChecker instance. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**  The recycler view. */
    protected RecyclerView recyclerView;

    /**  The recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;

    /**  Playlist. */
    private Playlist playlist;

    /**  Audio service. */
    private AudioService audioService;

    /**  Audio cache manager API. */
    private AudioCacheApi cacheApi;

    /**  Indicates whether service is bound. */
    private boolean serviceBound = false;
    
    /**  Indicates whether in process of binding service. */
    private boolean serviceBinding = false;

    /**  Audio service broadcast receiver. */
    private AudioServiceReceiver audioReceiver;

    /**  Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /**  Playlist manager broadcast receiver. */
    private PlaylistManagerReceiver playlistReceiver;

    /**  Indicates whether to allow setting ringtone. */
    private boolean ringtoneAllowed = false;

    /**  Indicates whether to allow setting notification sound. */
    private boolean notificationAllowed = false;

    /**  Indicates whether to allow setting alarm sound. */
    private boolean alarmAllowed = false;

    /**  Indicates whether to allow using share intent. */
    private boolean shareAllowed = true;

    /**  Indicates whether to show share action. */
    private boolean shareVisible = true;

    /**  Refresh action. */
    private MenuItem refreshMenuItem;

    /**  Indicates whether refresh progress should be shown once the action is ready. */
    private boolean progressPending;

    /**  Indicates whether refresh action is needed. */
    private boolean refreshPending;

    /**  Indicates whether playlist is expandable. */
    private boolean playlistExpandable;

    /**  Indicates whether to start playback after playlist is loaded. */
    private boolean autoPlayPending;

    /**  Indicates track to start playback for after playlist is loaded. */
    private int autoPlayTrack = -1;

    /**  Toolbar color. */
    private int toolbarColor;

    /**  Progress bar. */
    private SeekBar seekBar;

    /**  Current time text view. */
    private TextView timeCurrentView;

    /**  Play button. */
    private ImageButton playButton;

    /**  Pause button. */
    private ImageButton pauseButton;

    /**  Stop button. */
    private ImageButton stopButton;

    /**  Current track title text view. */
    private TextView trackTitleView;

    /**  Current text. */
    private String statusText;

    /**  Handler for main loop. */
    private final Handler handler = new Handler();
    
    /**  Rotation from the display. */
    private int rotation = -1;
    
    /**  Current player type, initialized to stream player in this activity. */
	private PlayerType playerType = PlayerType.STREAM;

    /**  Toast. */
    private Toast toast = null;

    /**  Tint color for the player controls. */
    private int tintColor = -536870913;

    /**  Alternative tint color. */
    private int tintColorAlt = -536870913;

    /**  Station ID. */
    int stationId = -1;

    /**
     *  Ringtone type pending after calling {@link #requestWriteSettings(int, int) requestWriteSettings}
     *  or {@link #requestRingtonePermission(int, int) requestRingtonePermission}.
     */
    private int pendingRingtoneType = -1;

    /**  Item position pending after calling {@link #requestWriteSettings(int, int) requestWriteSettings}. */
    private int pendingPosition = -1;

    /**  Set ringtone receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     *  Item for getting shoutcast or id3 info in progress.
     *  Saved in case the activity is recreated and we need to get it again.
     */
    AudioItem pendingItem;

    /**  Track info task in progress. */
    TrackInfoTask trackInfoTask;

    /**  Last URL with a bad html response from shoutcast server. */
    volatile String lastBadHtml;

    /**  Indicates whether configuration is changing. */
    private boolean configChanging;

    /**  Indicates whether currently showing track info dialog. */
    boolean showingTrackInfo;

    /**  Scroll Y position for track info dialog. */
    int trackInfoScrollY;

    /**  Title from track info. */
    String trackInfoTitle;

    /**  Album from track info. */
    String trackInfoAlbum;

    /**  Artist from track info. */
    String trackInfoArtist;

    /**  Year from track info. */
    String trackInfoYear;

    /**  Shoutcast from track info. */
    String trackInfoShoutcast;

    /**  Description from track info. */
    String trackInfoDescription;

    /**  View inflated in track info dialog. */
    private View trackInfoView;

    /**  Audio cache service. */
    private AudioCacheService audioCacheService;

    /**  Indicates whether audio cache service is bound. */
    private boolean cacheBound;

    /**  Synchronize audio items with the given playlist. */
    private CacheSyncTask syncTask;

    /**  Indicate whether blink is currently on. */
    private boolean blinkOn = false;

    /**  Broadcast receiver for audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**  Broadcast receiver for playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches on the action sent by the playlist manager. LOADED and EXPANDED both adopt
         * the manager's current playlist into the screen and the service. NOT_LOADED falls back to
         * a fresh expansion. An ERROR whose status is ERROR_EXPANDING collapses the refresh
         * progress. SAVED changes nothing on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // syncPlayer is false when there is no service, or when the service holds a
                // playlist that is not the displayed one. A service with no playlist yet counts as
                // in sync, so it receives the new playlist. This is computed before the field is
                // replaced below, so it compares against the playlist that was displayed before
                // the broadcast.
                boolean syncPlayer = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));

                // Each loaded playlist starts with repeat forced OFF. Shuffle comes from
                // getShuffleMode, which reads the saved PLAYLIST_MODE preference first, so the
                // user's last shuffle choice carries into the loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes its result through a static current-playlist slot rather than
                // the intent. A null slot means there is nothing to adopt, and the screen and
                // service keep what they had.
                Playlist playlist2 = Radio94186_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters here. syncPlaylist points the new object's current index at
                    // the service's current item and copies the player state. refreshList then
                    // rebinds the adapter, restores the scroll position and may run pending
                    // autoplay. savePlaylistState writes the adopted playlist back through the
                    // manager.
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylistState();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        // Player type 3 is the value this activity stores on the service whenever
                        // it hands over a playlist, and sends in its bind, play and download
                        // intents.
                        audioService.playerType = 3;
                    }

                    // After the swap, the title, time and buttons are redrawn. If the service is
                    // paused on this same playlist, the time text is set blinking, as the Paused
                    // broadcast would do.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startBlink();
                }
            }
            else if ("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy came back, so a fresh expansion from the resource arrays is
                // requested instead. expandPlaylist also shows the refresh progress.
                expandPlaylist();
            }
            else if ("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as the LOADED branch, with two differences: no save is requested
                // here, because expandPlaylist already asks the manager to save after expanding,
                // and now-playing is not redrawn.
                boolean syncPlayer = !(audioService == null || (audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist2 = Radio94186_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null)
                {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the progress started by
                // expandPlaylist is collapsed once the expansion broadcast arrives.
                hideRefreshAction();
            }
            else if ("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra carries the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for any other string, so the sender must use constant
                // names.
                String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus eStatus = PlaylistStatus.valueOf(status);

                    switch (eStatus)
                    {
                        // Only an expansion error needs a UI change here: the refresh progress
                        // shown by expandPlaylist is collapsed. Every other status is ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**  Set ringtone intent broadcast receiver. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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

    /**  Audio cache service connection. */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceRef yields the AudioCacheService; a
            // binder of another class makes this cast throw ClassCastException.
            ServiceBinder tBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)tBinder.serviceRef.get();
            cacheBound = true;

            // These two file calls run in this order each time the cache service connects, after
            // audioCacheService and cacheBound are set.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94186_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };
    
    /**
     *  Get whether the item at the given URL is currently cached.
     *  @param  url URL  to audio item
     *  @return true if audio file is cached
     */
    static boolean isFileCached(Radio94186 activity, String url)
    {
        // Returns false at once when there is no cache service or the URL is null or empty.
        // Otherwise it asks the cache service for the local file path of the URL and checks that
        // the file exists on disk. Example: an empty URL returns false without calling the
        // service.
        return (activity.audioCacheService != null && url != null && url.length() > 0 && new File(activity.audioCacheService.getFilePath(url)).exists());
    }

    /**  Audio service connection. */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes. It stores the service, redraws
        // now-playing and resumes blinking if the service is paused. It then reconciles the
        // displayed playlist with the service's and consumes any pending autoplay request.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            //Get service
            ServiceBinder tBinder = (ServiceBinder)binder;
            // Same ServiceBinder cast as the cache connection; the service instance is taken from
            // serviceRef.
            audioService = (AudioService)tBinder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlink();

            if (playlist != null && audioService != null)
            {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed the displayed playlist.
                // Autostart is switched off through isFalse(), so handing the playlist over does
                // not itself begin playback.
                if (playlist2 == null || playlist2.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isFalse());
                }
                else if (playlist.isSameAs(playlist2))
                {
                    // When the service already holds an equivalent playlist, the screen adopts the
                    // service's object instead of its own. The list and the service then share one
                    // instance, with one current index and one player state, and the adapter is
                    // repointed at that instance.
                    playlist = playlist2;
                    audioService.playerType = 3;
                    audioService.setAutoStart(isFalse());

                    RecyclerView recyclerView = Radio94186.this.recyclerView;
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist2);
                    }
                }

                // A track requested by intent takes priority over the general autoplay. Both are
                // cleared so a later reconnect does not start playback again. As in refreshList,
                // playback starts only if the service is stopped, or is paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: if the service is paused on this same playlist, canAutoPlay is false,
                // so a reconnect after pausing does not jump back to a track.
                boolean canAutoPlay = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra, and -1
                // means no specific track was asked for.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**  Blink timer for the current time text view. */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            // Each tick flips the time text between visible and invisible, so one full blink takes
            // two ticks of the timer. Ticks do nothing until setCurrentTimeText has looked up the
            // time view.
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     *  Runnable to update progress bar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        // Reads the service position, shows it, and reposts itself one second later while the
        // service reports playing. Once playback stops, the chain ends by itself. updateNowPlaying
        // starts the chain, and onStop removes pending posts from both views.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then shows 0:00,
                    // and the bar is given the value unchanged.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Without a seek bar only the text is updated, and the repost goes through
                    // timeCurrentView, which setCurrentTimeText has just looked up.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     *  Returns false.
     *  @return  false
     */
    private static boolean isFalse()
    {
        return false;
    }

    // ---- Activity callbacks ---------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the player screen. It inflates the control stub and wires the buttons, then
        // restores dialog, title and refresh state from the bundle and reads the autoplay extras.
        // Finally it either asks the manager service for the playlist or builds it directly from
        // resource arrays.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94186_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub is replaced by the radio controls layout. With NO_ID, the inflated root
            // keeps whatever id its own layout gives it, instead of taking a new id from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        // Each button is looked up only if it is not already cached, and gets this activity as its
        // click listener. A layout that lacks one of them leaves that button unwired.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view is required; setHasFixedSize and setLayoutManager below are called on it
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it can skip a full relayout of itself.
        recyclerView.setHasFixedSize(true);
        
    	// use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationId starts at -1, so each creation picks the default station index. It is used for
        // the station-name fallback in the share text.
        if (stationId == -1)
	        stationId = StationNames.getDefaultIndex(this);

        // The local flag differs from the field. The local also becomes true when a lookup was in
        // progress (pendingItem saved), while the field keeps only whether the info dialog itself
        // was showing. Both feed the max-age choice below.
        boolean showingTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys are read with exactly the strings onSaveInstanceState writes, including this
            // one, so both sides must change together.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once, before any service connection redraws it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfo = false;
        }

        Intent i = getIntent();
        boolean fromNotification = false;

        if (i != null)
        {
            // A missing extra gives -1, which means no specific track was requested.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        // Playback starts by itself only on a fresh launch that did not come from the
        // notification. A recreated activity (bundle present) never autoplays the first track
        // again.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Download and save or load playlist if already saved.
        //
        if (!Radio94186_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable playlists go through the manager service: load the saved file, or expand
            // it if loading fails. They also get the refresh action. Other playlists are built
            // here from the resource arrays and bound to the list right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94186_track_types, R.array.Radio94186_track_files);
            if (playlistExpandable)
            {
                refreshPending = true;

                // Example: on a fresh launch both flags are false, so a saved playlist up to
                // 86400000 ms (24 hours) old is accepted. When the info dialog or a lookup is
                // being restored, the max age passed is 0.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else
            {
                // Configured like the expander in expandPlaylist, but filled here from the four
                // resource arrays (files, titles, descriptions, types) and built synchronously on
                // the main thread.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio94186/radio_playlist_462573_504518_94186";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio94186_track_files, R.array.Radio94186_track_titles, R.array.Radio94186_track_descriptions, R.array.Radio94186_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is busy, only a fresh launch recomputes expandability; a recreated
            // activity keeps the flags restored from the bundle. The playlist itself arrives later
            // through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94186_track_types, R.array.Radio94186_track_files);
                refreshPending = playlistExpandable;
            }

            // Shows progress when an expansion is already running, for instance one started before
            // the activity was recreated.
            if (Radio94186_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContentLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getDefaultDisplay may return null, in which case rotation stays at -1.
        if (display != null)
            rotation = display.getRotation();

        // -1 selects the toolbar theme's primary color. onToolbarSwatchReady later calls
        // applyTheme again with the swatch color.
        applyTheme(-1);
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /** {@inheritDoc} */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio94186_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        // Binds the audio service at most once per start; the two flags stop a second bind while
        // one is pending. It also registers the three local receivers, and each receiver field
        // serves as the marker that onStop uses to unregister.
        super.onStart();

        Intent intent;

        // playerType is read from preferences here; the intents this activity sends still carry
        // player type 3.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // then fills audioService. The PLAYER_TYPE extra travels with the bind intent.
            intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // These five actions must match the branches in AudioServiceReceiver.
            // LocalBroadcastManager delivers only within this app's process.
            IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galravik.californiaradio.Radio94186.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

		// Redraws from the service if it is still bound. On the first start audioService is null
		// here, so onServiceConnected does the redraw instead.
		updateNowPlaying();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Stores the first fully visible row, which refreshList later restores through
        // restoreListPosition, along with the player state and current index.
        saveListPosition();

    	// Clears the flag that onRetainCustomNonConfigurationInstance sets during a configuration
    	// change.
    	configChanging = false;
	}

    @Override
    protected void onRestart()
    {
    	super.onRestart();

    	// Coming back from the background with an expandable playlist, the ad is refreshed and the
    	// playlist is requested again according to the manager's status. EXPANDED triggers a new
    	// expansion, SAVED triggers a load that accepts copies up to 24 hours old, and any other
    	// status leaves things as they are.
    	if (playlistExpandable)
    	{
            AdLoader.refresh();

    		PlaylistStatus status = Radio94186_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED)
    			expandPlaylist();
    		else if (status == PlaylistStatus.SAVED)
    		{
    			loadPlaylist(86400000L);
            }
    	}
	}

    @Override
    public void onStop()
    {
        // Undoes onStart. It saves the playlist unless the manager is busy with it, cancels the
        // cache sync task, unbinds the player, unregisters the receivers, stops the progress loop
        // and collapses the refresh progress.
        super.onStop();

        // No save is requested while the manager reports saving or expanding.
        if (playlistExpandable && !Radio94186_PlaylistManager.isSavingOrExpanding(this))
        {
        	savePlaylistState();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound)
        {
            // Both flags are reset so that the next onStart binds again.
            unbindService(playerConnection);
        	serviceBound = false;
            serviceBinding = false;
        }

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

        // Removing the callbacks from both views ends the progress loop, which reposts itself
        // through whichever of the two views it last used.
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Dropping the cached views makes setTrackTitle and resetProgress look them up again. A
        // null title view is also what lets updateNowPlaying rewrite the title after a restart.
        trackTitleView = null;
        seekBar = null;

        // hideRefreshAction also clears progressPending, so the next onCreateOptionsMenu does not
        // show the progress again.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adContentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adContentLayout);
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled with cancel(true), which allows its worker thread to be
        // interrupted, and the pending item is dropped so that nothing is saved for it. The player
        // was already unbound in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchColorDark)
    {
		// -1 means no swatch: the controls keep their background, but applyTheme still runs with
		// the dark swatch value, where -1 selects the theme color.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

            // The cast expects the inflated control root, found under music_controls, to be a
            // LinearLayout.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
		}
        applyTheme(swatchColorDark);
    }

    // ---- Dialogs --------------------------------------------------------------------------------

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info dialog and dialog 3 the spinner shown during a lookup; other
        // ids go to the superclass. Managed dialogs are created once and then reused, so their
        // content is filled in onPrepareDialog each time they are shown.
        switch (id)
        {
        case 2:
        	LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            Dialog dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                        	// Both OK and cancel clear showingTrackInfo, so the flag saved in
                        	// onSaveInstanceState reads false once the dialog is dismissed.
                        	showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                        	showingTrackInfo = false;
                        }
                    }
                ).create();
            return dialog;

        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);

            pd.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner stops the lookup and drops the pending item.
                        // removeDialog discards the cached dialog, so the next showDialog(3)
                        // builds and prepares a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
            );
            return pd;
        }
    	return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Nothing is filled unless showTrackInfo asked for the dialog and the inflated view
            // still exists.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist, album, year, shoutcast and description each follow one pattern: heading,
            // divider line and text are shown together when the field is non-empty, and all three
            // are hidden otherwise.
            View textView1 = trackInfoView.findViewById(R.id.artist_heading);
            View textView2 = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (textView1 != null) textView1.setVisibility(View.VISIBLE);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (textView1 != null) textView1.setVisibility(View.GONE);
                if (textView2 != null) textView2.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            textView1 = trackInfoView.findViewById(R.id.album_heading);
            textView2 = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (textView1 != null) textView1.setVisibility(View.VISIBLE);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (textView1 != null) textView1.setVisibility(View.GONE);
                if (textView2 != null) textView2.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            textView1 = trackInfoView.findViewById(R.id.year_heading);
            textView2 = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (textView1 != null) textView1.setVisibility(View.VISIBLE);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (textView1 != null) textView1.setVisibility(View.GONE);
                if (textView2 != null) textView2.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            textView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
            textView2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

            // The shoutcast field holds the multi-line status, listener and bitrate summary built
            // in setTrackInfo, and is empty when no stream info was found.
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (textView1 != null) textView1.setVisibility(View.VISIBLE);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (textView1 != null) textView1.setVisibility(View.GONE);
                if (textView2 != null) textView2.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }

            textView1 = trackInfoView.findViewById(R.id.description_heading);
            textView2 = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (textView1 != null) textView1.setVisibility(View.VISIBLE);
                if (textView2 != null) textView2.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position of the dialog.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so that it runs after the dialog lays out the new
                        // text. ScrollView clamps scrollTo to its content height, so an earlier
                        // call could be cut short.
                        scrollView.post(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                        );
                    }
                }
            }
            else
            {
                if (textView1 != null) textView1.setVisibility(View.GONE);
                if (textView2 != null) textView2.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            break;

    	case 3:
            // A null pending item means the request was cancelled or already finished. Dismissal,
            // with a toast, is posted so it runs after onPrepareDialog returns.
            final AudioItem item = pendingItem;
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Radio94186_TrackInfoErrorTask(this));
                }
                return;
            }

        	// Live streams are queried for Shoutcast info, unless their URL is the last one that
        	// returned bad HTML; in that case the dialog opens at once with empty stream info.
        	// Other items get id3 info from an asset task or a remote task.
        	if (item.type.isLiveStream())
        	{
        	    // Example: if lastBadHtml equals item.uri, isNewHtml returns false and no request
        	    // is made for this stream.
        	    if (!isNewHtml(item.uri))
        		{
        		    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
        		}

                // Get shoutcast info for the stream.
                //
                pendingItem = item;

                Radio94186_ShoutcastInfoListener streamHandler = new Radio94186_ShoutcastInfoListener(this, item);
                StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
                // The task is kept in trackInfoTask so that the spinner's cancel listener and
                // onDestroy can cancel it.
                trackInfoTask = streamTask;
                streamTask.execute(item.uri);
                return;
        	}

            // Get id3 info for the track.
            //
            pendingItem = item;

            Radio94186_TrackInfoLoadedListener trackHandler = new Radio94186_TrackInfoLoadedListener(this, item);
            if (item.isAsset())
            {
                AssetInfoTask assetTask = new AssetInfoTask(trackHandler);
                trackInfoTask = assetTask;
                String assetPath = item.uri;
                String track = assetPath;

                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // music and uri a.mp3 open music/a.mp3.
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                    track = playlist.folder + "/" + track;

                try
                {
                    // openFd throws for missing assets and for assets stored compressed. On
                    // failure, the request state is cleared and a Radio94186_ShowTrackInfoTask for
                    // the item is posted instead.
                    AssetFileDescriptor afd = getAssets().openFd(track);
                    assetTask.execute(afd);
                    return;
                }
                catch (IOException e) { e.printStackTrace(); }
                trackInfoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                    Radio94186_ShowTrackInfoTask assetErrorRunnable = new Radio94186_ShowTrackInfoTask(this, item);
                    handler.post(assetErrorRunnable);
                }
            }
            else
            {
                RemoteInfoTask remoteTask = new RemoteInfoTask(trackHandler);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.uri);
            }
            break;
        }
    }

    // ---- Menu callbacks -------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned to the action bar when shareVisible is set and removed
        // otherwise. The refresh item stays only while refreshPending is set. If showRefreshAction
        // ran before the menu existed, its progress is shown now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshPending)
        {
            // refreshMenuItem is assigned only here; showRefreshAction and hideRefreshAction act
            // on it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the mode to the displayed playlist, to the service's playlist (which may be the same
     * object), and to the audio preferences that getShuffleMode reads first, so the choice
     * outlives this activity. Any message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        // This local shadows the field and holds the service's playlist.
        Playlist playlist = null;
        if (audioService != null)
            playlist = audioService.getPlaylist();
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

	    SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Unlike shuffle, the service is updated through its setRepeatMode. The REPEAT_MODE preference
     * is written, but loads and expansions in this class reset repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// rv marks items handled here. Unhandled items go to the superclass, and so do the shuffle
    	// entries, which leave rv false, and the repeat entries when there is no playlist.
    	boolean rv = false;
        int id = item.getItemId();

		switch (id)
		{
		case R.id.share:
            // The share text prefers the service's now-playing text followed by the current item's
            // shareable URI. Without a track, it uses the displayed playlist's current item. If
            // the text is still empty, it names the station.
            String text = "";
            if (audioService != null && audioService.hasTrack())
            {
                String now = audioService.getNowPlayingText();
                // Example: with now-playing Song and a shareable URI u, the text is the
                // listening_to string for Song, then a space and u. The no_track text is never
                // shared.
                if (now != null && now.length() > 0 && !now.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, now);

                AudioItem nowItem = audioService.getCurrentItem();
                if (nowItem != null)
                {
                    if (nowItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += nowItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = listeningToText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                
            Intent i = new Intent(Intent.ACTION_SEND);

            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(i);
            rv = true;
			break;
		case R.id.goto_current_track:
			rv = true;

            // The goto action always answers with the no-current-track toast and counts as
            // handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                rv = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                rv = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                rv = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
		case R.id.refresh:
		    rv = true;

            // The scroll position is saved before expanding, so refreshList can return to it when
            // the new playlist arrives.
            saveListPosition();
			expandPlaylist();
	    	getEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
            if (audioService != null)
            {
                // Stop is sent to the service class as a start command carrying its stop action,
                // rather than as a direct method call.
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            rv = true;
            break;
		}

    	if (!rv)
    		rv = super.onOptionsItemSelected(item);

    	return rv;
    }

    /**  Save list position in shared preferences. */
    private void saveListPosition()
    {
        // NO_POSITION, when no row is fully visible (for example an empty list), is stored as 0.
        // The player state name and current index are written too; this class reads back only
        // listIndex.
        if (layoutManager != null)
        {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == RecyclerView.NO_POSITION)
                scrollIndex = 0;

            // getPreferences is this activity's own private file, separate from the audio
            // preferences used for shuffle and repeat.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", scrollIndex);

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

    /**  Restore list position to position saved in shared preferences. */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing key gives 0, the top of the list.
            int scrollIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    /**
     *  Get whether playlist is being displayed and currently playing.
     *  @return true if currently displayed playlist is the playlist of the audio service
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Guards broadcast handling, now-playing redraws and prev/next routing. Service state is
        // applied to this screen only while the service holds the displayed playlist.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // ---- View callbacks -------------------------------------------------------------------------

    /**
     *  Called a button onclick.
     *  @param  view The view which was clicked
     */
    @Override
    public void onClick(View view)
    {
        // Play hands the displayed playlist to the service and starts it at the playlist's current
        // index. Pause and stop send service actions. Prev and next go to the service only when it
        // is playing this playlist, and otherwise just move the local selection. The indicators
        // toggle shuffle or cycle repeat.
        if (view == null)
            return;

        int id = view.getId();
        Intent intent;

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Index 0 is sent when there is no playlist, otherwise getCurrentIndex, which may
                // be -1 as the share code allows.
                int index = 0;
                if (playlist != null)
                    index = playlist.getCurrentIndex();

                intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
                intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When another playlist is playing, prev only moves this list's selection and redraws
            // it, without touching playback.
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle shuffle state.
            //
            String message;
            // The toggle reads the effective mode, preference first, so it flips the user's last
            // choice even if the playlist field differs.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                message = getString(R.string.audio_shuffle_is_on);
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            }
            else
            {
                message = getString(R.string.audio_shuffle_is_off);
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(shuffleMode, message);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle repeat modes.
            //
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Cycle order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
            // playlist or a null mode counts as OFF, so the first tap gives ONE_TRACK.
            if (playlist != null && playlist.repeatMode != null)
                repeatMode = playlist.repeatMode;

            if (repeatMode == Playlist.RepeatMode.OFF)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            }
            else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            }
            else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     *  Called from on item click in playlist.
     *  @param  position Position of clicked item
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;
        playTrack(position);
    	getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     *  Called when creating a context menu for a recycler view item.
     *  @param  menu Context menu to create
     *  @param  position Position of item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each menu entry's item id is the row position, and its group id picks the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);

            int groupId = 6;
            menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony. With the initial field values, only share is
        // added besides track info.
        if (ringtoneAllowed && isPhoneCapable())
        {
            int groupId = 1;
            menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            int groupId = 2;
            menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            int groupId = 3;
            menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            int groupId = 4;
            menu.add(groupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     *  Called when an item of the context menu is selected.
     *  @param  menuItem Menu item which was clicked
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id carries the row position, and -1 means the item did not come from this menu.
        // The group id selects the action.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
        case 1:
            // Groups 1 to 3 first obtain WRITE_SETTINGS through the system settings screen if it
            // is missing, then storage permission, then set the sound. The type code 1 to 3
            // travels through both requests.
            if (ringtoneAllowed)
            {
                if (!canWriteSettings())
                    requestWriteSettings(1, position);
                else
                    requestRingtonePermission(1, position);
            }
            break;
        case 2:
            if (notificationAllowed)
            {
                if (!canWriteSettings())
                    requestWriteSettings(2, position);
                else
                    requestRingtonePermission(2, position);
            }
            break;
        case 3:
            if (alarmAllowed)
            {
                if (!canWriteSettings())
                    requestWriteSettings(3, position);
                else
                    requestRingtonePermission(3, position);
            }
            break;
        case 4:
            if (shareAllowed)
            {
                Intent i = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String text = listeningToText(item);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, StationNames.getName(this, stationId));

                        i = new Intent(Intent.ACTION_SEND);

                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, text);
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
                if (i != null)
                    startActivity(i);
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // The item is stored before showDialog(3), because onPrepareDialog reads
                    // pendingItem to decide what to look up.
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;

        // Download then play. A play intent for this row is wrapped in a PendingIntent together
        // with a PendingIntent that loads the saved playlist file. It is given to the bound cache
        // service, or sent in a DOWNLOAD intent with AUTOPLAY set. Live streams and
        // non-downloadable items are skipped.
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets a fresh request code from RequestCodes.next. With
                    // flags 0, getService would otherwise return an existing matching
                    // PendingIntent still carrying its old extras.
                    int resultCode = RequestCodes.next();
                    Intent intent;
                    intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                    Playlist playlist2 = playlist;
                    if (playlist2 != null)
                        intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist2.id);

                    String prefsName = Radio94186_PlaylistManager.getPrefix();
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", prefsName);

                    String title = audioItem.title;
                    if (title != null && !title.isEmpty())
                        intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);

                    Intent loadIntent = Radio94186_PlaylistManager.createLoadIntent(this, "Radio94186_playlist.json");
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                    PendingIntent pendingIntent = PendingIntent.getService(this, resultCode, intent, 0);
                    if (pendingIntent == null)
                    {
                        // A null PendingIntent stops the download request; the toast explains why
                        // and the menu item still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }
                    
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(cacheIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Download only. Through the service, or through a DOWNLOAD intent with AUTOPLAY false.
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        case 13:
            // Cancelling needs a bound cache service; without one, nothing happens.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both play the row.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // 16 pauses and 17 stops, and only when the row is the service's current track on this
        // same playlist; autostart is switched off first.
        case 16:
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        // Rewinds. For the service's current track, playback is reset and the cached progress set
        // to 0. For any other row, only the cache progress, keyed by getItemKey, is reset, and
        // that needs the cache service. The list redraws if either happened.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                boolean changed = false;

                if (samePlaylist && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.resetPlayback();

                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView recyclerView = this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // Deletes the cached copy, through the bound service or with a DELETE intent.
        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }

        // Handled groups return true. Group 6 returns true early, and unknown groups go to the
        // superclass.
        return true;
    }

    // ---- Audio service callbacks ----------------------------------------------------------------

    /**  Audio service broadcast receiver. */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is ignored while the service is playing another playlist, so this screen
         * reflects only its own playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state string, so the service must send a
                // PlayerState constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the title and the pause button and zeroes the time, so the old
                // position does not linger while the next track starts.
                case Preparing:
                    if (audioService != null)
                    	setTrackTitle(audioService.getNowPlayingText());

                    updatePlayButtons(true);

                    stopBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // Stopped zeroes progress and blanks the title, unless the title already shows
                    // the no_track string.
                    resetProgress();
                    updatePlayButtons(false);
                    stopBlink();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                case Playing:
                    updateNowPlaying();
                    updatePlayButtons(true);
                    stopBlink();
                	break;
                // Paused starts the blinking time text; each other handled state stops it and
                // leaves the time visible.
                case Paused:
                    updatePlayButtons(false);
                    startBlink();
                	break;
                default:
                    break;
                }
                // The adapter is redrawn after each state change so that row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0; the same value drives the bar and the time
                    // text.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While stopped with a real title present, the title is
                // blanked instead. Example: service stopped, title X, new text Y gives an empty
                // title.
                String nowPlaying = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action))
            {
                // An error replaces the title with the service's message; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     *  Get name for given ringtone constant.
     *  @param  ringtoneType RingtoneManager constant
     *  @return localized/translated ringtone type
     */
    private String getSoundName(int ringtoneType)
    {
        String soundName;
        // Throws IllegalArgumentException for anything other than the three RingtoneManager types.
        // Callers in this class pass only those.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
        	soundName = getString(R.string.ringtone);
        	break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return soundName;
    }

    /**
     *  Get sharing text for the given track.
     *  @return text of what you're listening to
     */
    private String listeningToText(AudioItem item)
    {
        // Builds the title followed by artist, album and year in parentheses, skipping missing
        // parts. It then appends a shareable URI and wraps the result in listening_to. Example:
        // title T, album A, year 1999, no artist gives T (A, 1999). A blank title uses the URI
        // alone, and a null item still returns listening_to around an empty string.
        String listeningTo = "";
        if (item != null)
        {
            String title = item.title;

            if (title == null || title.length() == 0)
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    listeningTo = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                listeningTo = title;
                // Only a URI the item reports as shareable is appended, with a separating space
                // when the title is not empty.
                if (item.hasShareableUri())
                    listeningTo += (title.length() > 0 ? " " : "") + item.uri;
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     *  Request permission to write to storage, then set ringtone.
     *  @param  ringtoneType Set-as type code (1 ringtone, 2 notification, 3 alarm), also used as request code
     *  @param  position Pending position to set as sound
     */
    private void requestRingtonePermission(int ringtoneType, int position)
    {
        // Records the request so the permission callback can finish it. If storage access is
        // already granted, the sound is set now and the pending pair cleared. Otherwise the
        // permission is requested, directly or after an explanation dialog, and the method returns
        // with the pending pair kept.
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is false before the first request and after the
            // user chose not to be asked again, so both cases request directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // No explanation needed, we can request the permission.
                //
                ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneType);
                return;
            }
            else
            {
                String string;
                string = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                    string,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is clicked; it still holds the type recorded above.
                                ActivityCompat.requestPermissions(
                                    Radio94186.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            pendingRingtoneType = -1;
                            pendingPosition = -1;
                        }
                    }
                );
                return;
            }
        }
        else
        {
            switch (ringtoneType)
            {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Reached only after setting the sound directly; the request branches return earlier so
        // the pending values survive until the result arrives.
        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    /**
     *  Request permission to write settings, then set ringtone.
     *  @param  ringtoneType Set-as type code (1 ringtone, 2 notification, 3 alarm)
     *  @param  position Pending position to set as sound
     */
    private void requestWriteSettings(final int ringtoneType, final int position)
    {
        // Asks the user to grant WRITE_SETTINGS on the system settings page. The return lands in
        // onActivityResult with request code 50, which continues with requestRingtonePermission.
        // Declining or cancelling clears the pending pair.
        pendingRingtoneType = ringtoneType;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    /**
     *  Show a confirmation dialog.
     *  @param  message        Message to show
     *  @param  listener       Listener for the dialog buttons
     *  @param  cancelListener Listener for cancelling the dialog
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by which (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE). Back or a touch outside the dialog triggers the cancel listener
        // instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     *  Callback from requesting permission for writing settings.
     *  @param  requestCode Request code
     *  @param  resultCode  Result code
     *  @param  data        Intent data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings page returns no grant result, so the permission is checked directly on
        // return. If it is granted and a request is still pending, the storage step follows;
        // otherwise the pending pair is cleared.
        if (requestCode == 50)
        {
            boolean granted = canWriteSettings();
            if (granted)
            {
                if (pendingRingtoneType != -1 && pendingPosition != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingPosition);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**  Callback from requesting permission to write to storage. If permission granted, set ringtone. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the set-as types used in requestRingtonePermission. An empty
        // grantResults, as from an interrupted request, counts as denied. The pending pair is
        // cleared in every case.
        switch (requestCode)
        {
        case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingPosition = -1;
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance()
    {
    	// Marks a configuration change in progress; onPause clears the flag again.
    	configChanging = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves what onCreate reads back: the pending lookup item, the last bad stream URL, the
        // dialog flag, the track info fields, the dialog's live scroll offset, the refresh flags
        // and the title text. Key strings must match those in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise it is not written,
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    // ---- Action bar callbacks -------------------------------------------------------------------

    /**
     *  Show progress indicator when refreshing list of items.
     */
    private void showRefreshAction()
    {
        // If the menu item does not exist yet, progressPending records the request and
        // onCreateOptionsMenu replays it. Otherwise the item's action view is expanded now.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressPending = (refreshMenuItem == null);
    }

    /**
     *  Hide progress indicator when refreshing list of items.
     */
    private void hideRefreshAction()
    {
        // Clearing progressPending stops a later onCreateOptionsMenu from showing the progress
        // again.
        if (refreshMenuItem != null)
             MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    // ---- Utility methods ------------------------------------------------------------------------

    /**
     *  Apply tint color to the player controls.
     *  @param  color Tint color, or -1 to use the color of the toolbar theme
     */
    private void applyTheme(int color)
    {
        // Example: applyTheme(-1) with a toolbar theme set takes that theme's primary color, and
        // with no theme attribute tintColor keeps its previous value. Any other argument is used
        // as the tint directly. tintColorAlt then takes the theme's accent color, with tintColor
        // as the fallback.
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                tintColor = color;
            }
        }
        else
        {
            tintColor = color;
        }

        tintColorAlt = tintColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            tintColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), tintColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its color with the tint. The title and time
        // text take the same color.
        if (playView != null)
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     *  Set pause and play button visibility based on playing state.
     *  @param  playing True if in playing state
     */
    private void updatePlayButtons(boolean playing)
    {
        // Play and pause are never visible together. Pause shows only while the service is playing
        // this screen's playlist, and play otherwise. Example: a service playing another playlist
        // leaves play visible here.
        boolean playingNow = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playingNow)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playingNow)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**  Update UI components to reflect current state of media player in audio service. */
    void updateNowPlaying()
    {
        // Sets the title only when the title view is not yet cached, sets the time from the
        // service position, and restarts the one-second progress loop while playing. Removing
        // pending callbacks before posting keeps a single loop running.
        if (audioService == null || !isPlayingCurrentPlaylist())
            return;

        if (audioService.hasTrack())
        {
            // A null trackTitleView signals that the title must be rewritten; playTrack and onStop
            // clear the view for that purpose.
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

        	int position = audioService.getPosition();
        	if (position != -1)
        		setCurrentTimeText(TimeFormatter.format(position));
            else
            	setCurrentTimeText("0:00");

            if (audioService.isPlaying())
            {
            	if (timeCurrentView != null)
            	{
            		timeCurrentView.removeCallbacks(progressRunnable);
            		timeCurrentView.postDelayed(progressRunnable, 1000);
            	}
            }
        }
        else
        {
            setCurrentTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     *  Set title with playing track.
     *  @param title new title
     */
    private void setTrackTitle(String title)
    {
        // statusText is kept even when no view exists, so onSaveInstanceState can still save it.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     *  Set text for current time.
     *  @param time new time text
     */
    private void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /** Called for every state but Paused: the blink timer stops and the time stays visible. */
    private void stopBlink()
    {
    	// Needs the time view to exist, so that it can be left shown.
    	if (blinkTimer != null && timeCurrentView != null)
    	{
    		blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
    	}
	}

    /**  Called while Paused: the blink timer starts. */
    private void startBlink()
    {
        // There is no view check here; the timer's runnable skips ticks while the time view is
        // null.
        if (blinkTimer != null)
    		blinkTimer.start();
	}

    /**  Reset the seek bar and the current time text to zero. */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     *  Play given index. Start service if necessary.
     *  @param  position index of track to start playing
     */
    private void playTrack(final int position)
    {
        // Sets the local current index, hands the playlist to the service, and sends a play intent
        // with the index. It returns without sending if the adapter has no item at that position
        // or the service is not connected, though the local index has already changed.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (listAdapter != null) ? (AudioItem)listAdapter.getItem(position) : null;
        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // Start play action for service.
        //
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
        startService(serviceIntent);

        // Bind service as necessary and reset display in either case.
        //
        trackTitleView = null;

        // If the service is not bound, the play intent is also used to bind, and
        // onServiceConnected then redraws. If it is bound, the redraw happens right away.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlaying();
        }
    }

    /**
     *  Set audio item as ringtone, notification or alarm sound.
     *  @param position position of audio item
     *  @param soundType RingtoneManager type
     */
    private void setAsSound(final int position, int soundType)
    {
        // Checks in order: external storage mounted, a playlist present, a valid position, not a
        // live stream, and telephony for ringtones. Each failure shows a toast. When all pass, the
        // item, its folder and the RingtoneManager type go to SetRingtoneService.
        boolean saveToExternal = isExternalStorageMounted();
        if (!saveToExternal)
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
                Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            String what = getSoundName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, what), Toast.LENGTH_LONG).show();
            return;
        }
        else if (!isPhoneCapable())
        {
            // Devices without telephony can still set notification and alarm sounds; only
            // ringtones are refused.
            if (soundType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", soundType);

        startService(intent);
    }

    /**
     *  Show toast message.
     */
    private void showToast(String message)
    {
        // One Toast is reused, so quick mode changes update the visible text instead of queueing
        // several toasts.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     *  Get whether phone is enabled.
     *  @return true if enabled
     */
    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as phone-capable; PHONE_TYPE_NONE marks a device
        // without telephony.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     *  Get whether external storage is mounted.
     *  @return true if external storage mounted
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(state));
        return mounted;
    }

    /**
     *  Get whether activity can write settings.
     *  <p>  On Pre-M, assume writing to settings is allowed.
     *  @return true if write settings is allowed
     */
    private boolean canWriteSettings()
    {
        boolean granted;
        // Settings.System.canWrite exists from API 23. Before that, WRITE_SETTINGS was granted at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            granted = Settings.System.canWrite(this);
        }
        else
        {
            granted = true;
        }
        return granted;
    }

    /**
     *  Show dialog with track info.
     *  @param  item         Audio item displaying track info for
     *  @param  shoutcastInfo Shoutcast info
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
    	// Called when a lookup ends. It clears the request, then on the main thread removes the
    	// spinner, stores the fields, resets the scroll and shows dialog 2.
    	trackInfoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                        setTrackInfo(item, shoutcastInfo);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**  Called by the track info helpers once dialog 3 is gone: the request state is cleared as showTrackInfo does. */
    void clearTrackInfoLookup()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**  Called by the track info helpers after they set the fields: the new info starts scrolled to the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     *  Get whether the given URL differs from the last URL that returned bad html.
     *  @return true if the URL is not the last bad one
     */
    private boolean isNewHtml(String url)
    {
        // A null URL counts as not new, so a stream without a URI goes straight to the empty-info
        // dialog. Example: lastBadHtml null and url x gives true.
        if (url == null)
            return false;
        return (!url.equals(lastBadHtml));
    }

    /**
     *  Store track info fields shown in the track info dialog.
     *  @param  item          Audio item
     *  @param  shoutcastInfo Shoutcast info
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastMessage;

        // Lines of the summary are joined with the system line separator.
        String ls = System.getProperty("line.separator");

        // ShoutcastInfo.empty() is compared by reference, so only that shared instance means no
        // stream info.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String streamTitle = "";
            if (shoutcastInfo.getSongTitle().length() > 0)
            {
                // Example: station title S and song Y give S, a blank line, then Y.
                streamTitle = item.title + ls + ls + shoutcastInfo.getSongTitle();
            }
            else
            {
                streamTitle = item.title;
            }
            trackInfoTitle = streamTitle;

            String currentListenersString = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
            String peakListenersString = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
            String maxListenersString = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
            String bitrateString = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
            // A status of 0 reads offline; any other value reads online.
            String statusString = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            shoutcastMessage = statusString + ls + currentListenersString + ls + peakListenersString + ls + maxListenersString + ls + bitrateString;
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastMessage = "";
        }
        trackInfoShoutcast = shoutcastMessage;

        // Artist, album and year are cleared to empty strings, so their rows stay hidden in
        // onPrepareDialog. The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
	}

    /**
     *  Bring the given playlist in line with the playlist of the audio service and hand it to the service.
     *  @param  newPlaylist Playlist to synchronize
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // If the service holds an equivalent playlist under a different object, the new object's
        // current index is aimed at the service's current item, found by identity and then by URI.
        // The service's player state is copied over, and the service then receives the new
        // playlist. A service holding an unrelated playlist makes the method return without
        // handing anything over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // matches compares against the field, which the receivers have already set to
                // newPlaylist before calling.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the service's current
                    // item; otherwise that item is located in the new list. Example: index -1 with
                    // a current item at URI u picks the row whose URI is u.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylistState()
    {
        // The playlist travels through the manager's static current-playlist slot, set before
        // startService; the intent carries only the file name.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94186.PlaylistManager.action.SAVE", null, this, Radio94186_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94186_playlist.json");
        Radio94186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // maxAgeMillis tells the manager how old a saved file may be; callers in this class pass
        // 24 hours or 0.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94186.PlaylistManager.action.LOAD", null, this, Radio94186_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94186_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // A playlist without resources is built here and placed in the manager's static slot. The
        // manager is then asked to expand it from the resource arrays and save the result. The
        // application context is used for the intent.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94186_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94186/radio_playlist_462573_504518_94186";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();

        Radio94186_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94186_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94186_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94186_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94186_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94186_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshList()
    {
        // Binds the adapter to the current playlist, creating it on first use, and restores the
        // scroll position. If the service is connected, it then consumes a pending autoplay
        // request.
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94186);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (listAdapter != null)
            {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
        	// Autoplay runs only if the service reports stopped, or is paused on another playlist.
        	// The requested track is cleared either way.
        	if (autoPlayTrack >= 0)
        	{
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on another playlist gives true, so the requested track
                // starts; the same service paused on this playlist gives false.
                boolean activeOrPaused = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                if (activeOrPaused)
                	playTrack(autoPlayTrack);
        		autoPlayTrack = -1;
        	}
        	else if (autoPlayPending)
			{
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean activeOrPaused = (audioService.isStopped() || (audioService.isPaused() && !samePlaylist));

                if (activeOrPaused)
                	playTrack(0);
			}
        	else
        	{
        		return;
        	}
        	// Clearing here means a later onServiceConnected does not autoplay the same launch a
        	// second time.
        	autoPlayPending = false;
        }

	}

	/**
     *  Get shared preferences for audio settings.
     *  @return shared preferences
     */
    private SharedPreferences getAudioPrefs()
    {
        // A fixed preferences file name, separate from the activity's getPreferences file.
        String prefsName = "com.galravik.californiaradio.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        return prefs;
    }

    /**
     *  Get the current shuffle mode.
     *  @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order: the saved PLAYLIST_MODE preference, then the displayed playlist, then the
        // service, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
        // constant.
        SharedPreferences prefs = getAudioPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     *  Get event name for analytics.
     */
    private static String getEventName()
    {
        // Radio lowercased plus _event gives radio_event.
        String s = "Radio";
        return s.toLowerCase() + "_event";
    }

    /**
     *  Synchronize cache status of items in playlist with items in cache.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         *  Background task to synchronize cache items from playlist with cache items.
         *
         *  @param  params Unused
         *  @return true if any items in list changed status and need refreshing
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a worker thread and walks the playlist, reconciling each cached entry with
            // disk and with the player. Pinned entries whose file is gone lose the pin. Downloaded
            // entries are pinned if the file exists and reset to NONE if not. Queued entries start
            // downloading when auto-download is on. PLAYING or STREAMING entries that are not the
            // current track become STOPPED.
            if (this.activity.playlist == null || this.activity.audioCacheService == null)
                return false;

            boolean anyChanges = false;

            // When caching is disabled, each file check counts as missing, so pins are removed and
            // downloaded entries reset.
            boolean cacheEnabled = CachePreferences.isCachingEnabled();
            boolean prebuffer = CachePreferences.isAutoDownloadEnabled();

            if (this.activity.audioService != null)
            {
                // nowItem is the service's current item only while this playlist is playing;
                // otherwise AudioItem.empty() is used for the comparison.
                boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // Get item currently playing if playlist is playing in service.
                //
                AudioItem nowItem = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                // The loop checks isCancelled on each row, so cancel(true) from onStop ends it
                // between rows.
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem localItem = this.activity.playlist.getItem(i);
                    if (localItem == null)
                        continue;

                    String fromUri = localItem.uri;
                    boolean isNow = localItem.isSameAs(nowItem);

                    if (this.activity.audioCacheService.isAvailable(fromUri))
                    {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);

                        if (cacheItem.flagged)
                        {
                            // If pinned flag is set, make sure file exists in cache.
                            //
                            boolean inCache = cacheEnabled ? isFileCached(activity, cacheItem.fileName) : false;
                            if (!inCache)
                            {
                                this.activity.audioCacheService.setItemFlag(fromUri, false);
                                anyChanges = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // If no pinned flag is set and state is downloaded, check file exists in cache.
                            //
                            boolean inCache = (cacheEnabled ? isFileCached(activity, cacheItem.fileName) : false);
                            if (inCache)
                            {
                                this.activity.audioCacheService.setItemFlag(fromUri, true);
                                anyChanges = true;
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                anyChanges = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        if (prebuffer && state == CacheItem.CacheState.QUEUED)
                        {
                            if (localItem.isDownloadable() && !localItem.type.isLiveStream())
                                this.activity.audioCacheService.startDownload(localItem.uri);
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // Example: an entry still marked PLAYING from an earlier track becomes
                            // STOPPED once it is not the current row of the playing playlist.
                            if (!playlistPlaying || !isNow)
                            {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                anyChanges = true;
                            }
                        }
                    }

                    // This step runs whether or not the entry is in the cache index, and sets
                    // STREAMING, PLAYING or PAUSED from the service.
                    if (playlistPlaying && isNow)
                    {
                        // Make sure the current item's playing status is current.
                        //
                        if (this.activity.audioService.isPlaying())
                        {
                            if (this.activity.audioService.isStreaming())
                            {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                anyChanges = true;
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                anyChanges = true;
                            }
                        }
                        else if (this.activity.audioService.isPaused())
                        {
                            this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            anyChanges = true;
                        }
                    }
                }
            }
            else
            {
                // Without a service, only the pin and downloaded checks run; playback states are
                // left as they are.
                int size = this.activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem localItem = this.activity.playlist.getItem(i);
                    if (localItem == null)
                        continue;

                    String fromUri = localItem.uri;

                    if (this.activity.audioCacheService.isAvailable(fromUri))
                    {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                        if (cacheItem.flagged)
                        {
                            boolean inCache = 
                                cacheEnabled ? isFileCached(activity, cacheItem.fileName) : false;

                            if (!inCache)
                            {
                                this.activity.audioCacheService.setItemFlag(fromUri, false);
                                anyChanges = true;
                            }
                        }

                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            boolean inCache = (cacheEnabled ? isFileCached(activity, cacheItem.fileName) : false);

                            if (inCache)
                            {
                                this.activity.audioCacheService.setItemFlag(fromUri, true);
                                anyChanges = true;
                            }
                            else
                            {
                                this.activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                anyChanges = true;
                            }
                        }
                    }
                }
            }
            return anyChanges;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         *  Refresh adapter if there are changes.
         *  @param  result Return object from the task, it's a Boolean.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread. The list is redrawn only when some row changed and the task
            // was not cancelled.
            Boolean anyChanges = (Boolean)result;

            if (!isCancelled() && anyChanges)
            {
                if (this.activity.recyclerView != null)
                {
                    RecyclerView recyclerView = this.activity.recyclerView;
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /** Calling activity */
        Radio94186 activity;
    }

}
