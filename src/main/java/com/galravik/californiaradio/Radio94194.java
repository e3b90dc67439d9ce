/*
 * Runs the radio screen: a list of tracks or stations backed by a Playlist, a row of play, pause
 * and stop controls, and menus for sharing, track info, sounds and downloads. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved
 * through Radio94194_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback is handed to AudioService, which is bound in onStart and
 * unbound in onStop; once bound, the activity and the service may share one Playlist instance, and
 * AudioServiceReceiver keeps the controls in step with the player's state broadcasts. Track info
 * is fetched in the background behind progress dialog 3 and then shown in dialog 2. Setting a
 * sound first needs the write-settings grant and then storage permission, and pendingRequestCode
 * and pendingTrackIndex carry the request across those steps.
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

import com.galravik.californiaradio.AudioService.PlayerState;
import com.galravik.californiaradio.CacheItem.CacheState;
import com.galravik.californiaradio.Playlist.AdvanceReason;
import com.galravik.californiaradio.Playlist.PlaylistExpander;
import com.galravik.californiaradio.Playlist.PlaylistSource;
import com.galravik.californiaradio.Playlist.RepeatMode;
import com.galravik.californiaradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item and
 * context-menu listener, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio94194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * Shared by every instance; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Starts at -1, and onCreate replaces it with StationNames.getDefaultIndex; the share
     * fallbacks pass it to StationNames.getName to get the station name.
     */
    int accentColor = -1;

    /**
     * Set in onCreate, before onStart uses it to register the three receivers and onStop uses it
     * to unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receiver fields are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Last text given to setTrackTitle. It is saved as StatusText so a recreated screen shows the
     * same title, and it is compared with no_track to decide whether a stop or a late metadata
     * update clears the title.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, applied by a posted scrollTo in
     * onPrepareDialog and reset to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. showTrackInfo and the track info helpers fill these
     * fields, onSaveInstanceState and onCreate carry them across recreation, and a null or empty
     * value hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is wanted or running; it is saved
     * as GettingTrackInfo and cleared on success, failure, cancel and destroy.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for pendingItem, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the network fetch and
     * opens the dialog with empty stream info. Declared volatile, so a write from any thread is
     * visible to the UI thread.
     */
    volatile String lastBad7Html;
    /**
     * True while dialog 2 should be shown with the stored fields; either way of closing the dialog
     * clears it, and it is saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    /**
     * Refresh action from the options menu, or null when the menu is not built yet or the action
     * was removed; the indicator methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh action; it is set for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh indicator should run but its menu item does not exist yet;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressPending;
    private boolean configChanging;
    /**
     * True when the playlist comes from the manager's load and expand flow rather than straight
     * from resources; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for starting track 0 on a fresh launch; refreshPlaylistView or
     * onServiceConnected clears it, whichever can act first.
     */
    private boolean autoPlayPending;
    /**
     * Cancelled and cleared in onStop, so no sync pass runs while the screen is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both are set in onCreate; playTrack, the receivers and the prev and next buttons use
     * recyclerView without a null check from then on.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sound kind waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1 when
     * none; it is kept with pendingTrackIndex while the user is sent to system screens and
     * dialogs.
     */
    private int pendingRequestCode = -1;
    /**
     * Row index of the track waiting to be set as a sound, or -1 when none.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Found by id on first use; each may be absent from the layout, and every use checks for null.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;

    /**
     * Color for the control icons and texts; applyToolbarColors replaces the starting value once a
     * spot color or theme color is known.
     */
    private int textColor = -536870913;
    /**
     * Set next to textColor in applyToolbarColors, and differs from it only when a toolbar theme
     * resolves.
     */
    private int toolbarTextColor = -536870913;

    /**
     * The list the adapter shows. It can be replaced by a loaded or expanded playlist, or by the
     * service's own instance when both describe the same list; most handlers treat null as no
     * playlist yet.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true at the bindService
     * call, so onStart and playTrack do not start a second bind while one is under way. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection when the cache service binds; every cache action in the context menu
     * falls back to a service intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheHolder;
    private boolean cacheBound;
    /**
     * These flags gate the ringtone, notification and alarm entries in the context menu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry in the context menu and its group 4 handling.
     */
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;
    /**
     * Looked up only when a Stopped broadcast arrives and cleared in onStop; while it is null,
     * progress goes to the elapsed-time text alone.
     */
    private SeekBar seekBar;
    /**
     * Cached title view; null tells updateNowPlaying to reload the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Elapsed-time view, found on first use by setCurrentTimeText; it also carries
     * progressUpdater's callbacks and is the view the blinker toggles.
     */
    private TextView currentTimeView;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Started when the player is paused on this playlist, and stopped on Preparing, Playing and
     * Stopped with the time view made visible again.
     */
    private BlinkTimer blinker;
    /**
     * The no-argument Handler uses the looper of the thread that creates the activity; it posts
     * the info-dialog steps so they run after the current callback finishes.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; refreshPlaylistView or
     * onServiceConnected consumes it.
     */
    private int autoPlayTrack = -1;

    /**
     * Only builds the blink timer; views do not exist until onCreate, so the runnable checks
     * currentTimeView on every tick.
     */
    public Radio94194() {
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Each run flips the elapsed-time view between visible and invisible, making it
                // blink. Nothing happens before the view has been found.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    titleBlinkVisible = !titleBlinkVisible;
                }
            }
        });
    }

    /**
     * Handles selection of a Track.
     *
     * @param position the item position
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so no track is started for them.
        if (position < 0) {
            return;
        }
        // playTrack sets the current index, looks the item up through the adapter and asks the
        // service to play it.
        playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Creates a context menu for a Track.
     *
     * @param menu     the context menu
     * @param position the item position
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid positions get no menu. An index that is valid but has no item still gets a
        // generic title and the sharing and sound actions, but no track info.
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The item id carries the position, and the group id selects the action in
            // onContextItemSelected.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report telephony. setTrackAs rejects
        // ringtones without it.
        if (this.ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareAllowed) {
            // Group 4 is the share action, handled in onContextItemSelected like the other group
            // ids added here.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int spotColor) {
        // -1 means no swatch color. In that case the music controls keep their background.
        if (background != -1) {
            // The background color is used for the music controls
            this.toolbarColor = background;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // Runs even without a background color, so the icons and texts still get the spot color or
        // the theme fallback.
        this.applyToolbarColors(spotColor);
    }

    /**
     * A spot color of -1 falls back to the toolbar theme's primary color. If no toolbar theme
     * resolves either, textColor keeps its previous value.
     */
    private void applyToolbarColors(int spotColor) {
        // Without a spot color, fall back to the toolbar theme's color
        if (spotColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                textColor = ThemeUtils.getPrimaryColor(themeContext);
            }
        } else {
            textColor = spotColor;
        }
        // Starts equal to textColor and differs only when a toolbar theme resolves below.
        toolbarTextColor = textColor;

        // A toolbar theme may need a contrasting toolbar text color
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context toolbarThemeContext = ThemeUtils.getThemedContext(this, themeResId);
            // A toolbar theme turns textColor into a contrasting toolbar text color. The views
            // below still use textColor.
            toolbarTextColor = ThemeUtils.getAccentColor(toolbarThemeContext, textColor);
        }

        // SRC_IN keeps each icon's shape from its alpha and fills it with textColor.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }
        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio94194_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls, restores track info and menu state from the bundle, and then either
     * builds the playlist now or waits on the playlist manager. Starting playback is left to
     * refreshPlaylistView and onServiceConnected.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio94194_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps the id that the root of radio_controls declares. Later lookups by id
            // therefore depend on that layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already set, and each is optional in the layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because the next lines call it without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when the adapter's content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only the starting -1 is replaced; a value already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }
        // True when the saved state held a fetch in progress; together with showingTrackInfo it
        // makes the playlist load below pass a maximum age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no offset was saved.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The title text is restored at once, so the controls do not sit empty until the
            // service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no explicit autoplay track.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is allowed only on a first creation. Recreation with saved state, or opening
        // from the playback notification, must not restart or switch the track.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the playlist manager service is busy, no second load is started here. The outcome
        // arrives through PlaylistManagerReceiver, which is registered in onStart.
        if (!Radio94194_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio94194_track_types,
                    R.array.Radio94194_track_files);
            // An expandable playlist is loaded from its saved file first. The Refresh action stays
            // in the menu so the user can expand it again.
            if (this.playlistExpandable) {
                // Keeps the Refresh action in the menu. The load call below passes 0 as the
                // maximum age while track info is involved, and otherwise 24 hours, that is
                // 86,400,000 ms.
                this.refreshNeeded = true;
                // Continues in PlaylistManagerReceiver once loading is done
                this.loadPlaylist(this.showingTrackInfo || gettingTrackInfo ? 0 : TimeUnit.HOURS.toMillis(24L));
            } else {
                // A non-expandable playlist is built right away from the resource arrays, and no
                // service round-trip is needed.
                PlaylistExpander expander = new PlaylistExpander(this);
                // expandPlaylist uses the same path and settings, so both routes describe the same
                // playlist.
                expander.path = "Radio94194/radio_playlist_462573_504518_94194";
                expander = expander.withResources(this,
                        R.array.Radio94194_track_files,
                        R.array.Radio94194_track_titles,
                        R.array.Radio94194_track_descriptions,
                        R.array.Radio94194_track_types);
                // Repeat always starts OFF while shuffle follows the stored choice; ownerClassName
                // records this activity's class name.
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                // build gives the playlist directly; refreshPlaylistView then shows it and may
                // start autoplay once the service is bound.
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // Playlist manager service is busy, its broadcasts will follow
            if (savedInstanceState == null) {
                // Only decided on a first creation. Otherwise the restored NeedRefreshAction and
                // PlaylistIsExpandable values from the bundle are kept.
                this.refreshNeeded = Playlist.isExpandable(this,
                        R.array.Radio94194_track_types,
                        R.array.Radio94194_track_files);
                this.playlistExpandable = this.refreshNeeded;
            }
            // The manager is already expanding, so the refresh indicator is shown now. If the menu
            // does not exist yet, the start is deferred.
            if (Radio94194_PlaylistManager.isExpanding(this)) {
                this.startRefreshIndicator();
            }
        }

        // Volume control should control main music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad agent
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // AdLoader fills the content ad area; onDelayedAdLoad later repeats the same load.
        AdLoader.load(this, layout);

        // The rotation is read once at creation. A rotation recreates the activity, so it stays
        // current.
        @SuppressWarnings("deprecation")
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no spot color yet, so the theme color is used until onToolbarSwatchReady
        // supplies one.
        this.applyToolbarColors(-1);
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh actions, and records
     * refreshMenuItem for the indicator before handing the menu to the superclass.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            // Will be displayed in toolbar if possible
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh action is kept only for playlists that can be expanded. A deferred indicator
        // start from startRefreshIndicator is carried out here.
        if (this.refreshNeeded) {
            // Recorded so startRefreshIndicator and stopRefreshIndicator can reach the item later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshIndicator();
            }
        } else {
            // Cleared so the indicator methods do nothing once the action is gone.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the same inflater and menu through its three-argument variant.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    /**
     * After the superclass's delayed load hook, the ad area is loaded again in the same way as in
     * onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ad agent
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdLoader.load(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each menu id maps to one action; handled decides whether the superclass is offered the item
     * as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        String titleSpec;
        switch (item.getItemId()) {
            // The shuffle cases leave handled false, so the superclass is still offered these
            // items.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // saveListState records the scroll row first, so the rebuilt list can scroll back to
            // it through restoreListPosition.
            case R.id.refresh:
                // Repopulate playlist
                this.saveListState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's live title and uri. Without a current track it describes the
            // playlist's current item, and when nothing else is available it uses the station
            // name.
            case R.id.share:
                String message = "";

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it is treated like an
                    // empty title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        // The uri is joined with one space only when a title is already in the
                        // message.
                        message += item1.uri;
                    }
                } else if (this.playlist != null) {
                    // A current index of -1 means there is no current item, so nothing is
                    // described and the station fallback below applies.
                    if (this.playlist.getCurrentIndex() != -1) {
                        message = this.describeTrack(this.playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // Default message
                    titleSpec = StationNames.getName(this, this.accentColor);
                    message = this.getString(R.string.listening_to, titleSpec);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                this.startActivity(shareIntent);
                handled = true;
                break;

            // Always shows the no_current_track toast; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The stop request goes through startService with the service's own stop action.
            // Without a bound service nothing happens, but the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:

                break;
        }
        // Unhandled items, including the shuffle items, reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * When the refresh menu item exists, the indicator starts on it now. Otherwise progressPending
     * defers the start until onCreateOptionsMenu has the item.
     */
    private void startRefreshIndicator() {
        // Cleared first, so it ends true only when the start had to be deferred.
        this.progressPending = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Always leaves progressPending false, so a later menu rebuild does not restart the indicator.
     */
    private void stopRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current track. commit writes synchronously before the screen goes away.
     */
    private void saveListState() {
        // Without a layout manager there is no position to record, and nothing else is written
        // either.
        if (this.layoutManager == null) {
            return;
        }
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        // getPreferences is the per-activity preferences file, separate from the shared file
        // returned by getAppPreferences.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (this.playlist != null) {
                    // The player state is stored by enum name, next to the current track index.
                    editor.putString("playerState", this.playlist.playerState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        // 0 is also used when the preferences are missing or hold no listIndex.
        int index = 0;
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // scrollToPosition brings the saved row into view; it does not promise the row
                // ends up at the top.
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Shows the current playlist and restores the scroll position, then decides whether a pending
     * autoplay can start now. It runs after every build, load and expansion of the playlist.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap its playlist, so the RecyclerView
        // keeps its adapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_radio94194));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Runs on every refresh, so a reloaded list returns to the last saved row.
        this.restoreListPosition();

        // Without a playlist or a bound service nothing can be played yet. Any pending autoplay
        // stays set, and onServiceConnected picks it up.
        if (this.playlist == null || this.audioService == null) {
            return;
        }

        // The requested index is consumed (reset to -1) even when the service state means it is
        // not played. Only this call ever gets to try it.
        if (this.autoPlayTrack >= 0) {
            // isSameAs can hold for two different instances, as onServiceConnected shows when it
            // adopts the service's instance. For example, AutoPlayTrack 2 with a stopped service
            // plays track 2 and then sets autoPlayTrack to -1.
            boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            // Playback is started only when the service reports stopped, or when it is paused on a
            // different playlist. A paused session of this same playlist is left alone.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            // autoPlayPending is true only for a fresh launch that did not come from the
            // notification. A rebuilt list after rotation or a reload therefore never restarts
            // playback.
            if (!this.autoPlayPending) {
                // Prevent accidentally playing when this action is repeated
                return;
            }
            boolean isPlayingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                this.playTrack(0);
            }
        }
        // Also reached after an explicit index, so neither kind of autoplay runs twice.
        this.autoPlayPending = false;
    }

    /**
     * Shuffle and repeat choices are stored in this preferences file under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode is looked up in order: the stored preference, this playlist, the service,
     * and finally SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = this.getAppPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            // valueOf throws IllegalArgumentException for text that is not a ShuffleMode name;
            // setShuffleMode writes the value with name(), which valueOf reads back.
            mode = ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // Only call when playlist is known not to be loading or expanding
    private void expandPlaylist() {
        // The track arrays are sent as resource ids rather than as their contents, with the file
        // name the manager saves to after expanding.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94194.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio94194_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio94194/radio_playlist_462573_504518_94194";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The manager reads the playlist to expand from this shared slot, so it has to be set
        // before the service starts.
        Radio94194_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94194_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94194_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94194_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94194_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94194_playlist.json");
        // SAVE_AFTER_EXPANDING goes with the same FILENAME that loadPlaylist and savePlaylist use,
        // so an expanded list ends up in the file later loads read.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        // The indicator is stopped again by PLAYLIST_EXPANDED or by an ERROR broadcast with status
        // ERROR_EXPANDING.
        this.startRefreshIndicator();
    }

    /**
     * Asks the manager to read the saved playlist file; the answer comes back as PLAYLIST_LOADED,
     * or as PLAYLIST_NOT_LOADED, which starts an expansion. maxAge is passed on unchanged, for
     * example 86,400,000 ms for 24 hours.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94194.PlaylistManager.action.LOAD", null,
                this, Radio94194_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94194_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The manager saves whatever playlist is in its shared slot, so this activity's playlist is
     * put there first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94194.PlaylistManager.action.SAVE", null,
                this, Radio94194_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94194_playlist.json");
        Radio94194_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The playlist index is set before the item lookup. An index the adapter cannot resolve leaves
     * the index changed but starts nothing.
     */
    private void playTrack(final int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // recyclerView is used without a check; playTrack is only reached after onCreate has set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        if (this.audioService != null) {
            // The service is given this playlist before each play, so it plays the list shown on
            // screen.
            this.audioService.setPlaylist(this.playlist);
            // Player type 3 is used by every playback request from this screen.
            this.audioService.playerType = 3;
            // Auto-start is switched off before the play request, as in every other handover from
            // this screen.
            this.audioService.setAutoStart(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // TRACK_INDEX tells the service which row to start.
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null; // Will reload

            // The play intent is reused for binding when no binding exists yet. The screen update
            // then happens in onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then
                // refreshes the controls.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Refreshes title, elapsed time and buttons, but only for this screen's playlist. A null
     * trackTitleView is the signal to reload the title from the service; playTrack and onStop
     * clear it for that purpose.
     */
    void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A position of -1 means none is known and is shown as 0:00.
                int currentTime = this.audioService.getPosition();
                if (currentTime != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        // Starts the one-second progress loop. progressUpdater keeps it going for
                        // as long as playback continues.
                        this.currentTimeView.removeCallbacks(this.progressUpdater);
                        this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                    }
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            // The buttons follow isPlaying even when the service has no track.
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Finds the view on first use and keeps it; without such a view the text is dropped.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is set even when the view is missing, so the title still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The buttons and indicators send commands to the service through startService with the
     * service's own action strings; prev, next and the indicators also work without a bound
     * service.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play:
                // Play needs a bound service; without one the tap does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    // Pause and stop also need a service; otherwise nothing happens.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.prev:
                // When the service is playing this list, it moves to the other track. Otherwise
                // only the local current index moves and the rows are redrawn.
                if (this.isPlayingThisPlaylist()) {
                    // isPlayingThisPlaylist is true only with a non-null audioService, so the
                    // service calls in this branch never see null.
                    this.startService(new Intent(this.audioService.getPrevAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The toggle reads the effective mode from getPlaylistMode, so a stored preference
                // decides it even when the playlist holds another value.
                ShuffleMode mode = this.getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : RepeatMode.OFF;
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its
                // own toast.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Groups 6 and 1 to 4 are the ones onCreateItemContextMenu adds; groups 11 to 19 carry play,
     * pause, stop, reset and cache actions. Handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Context menu items carry the track position as item id and the action as group id.
        // Groups 1 to 3 are also the request codes used by the permission steps.
        int index = menuItem.getItemId();
        /*
         * NOTE: itemId == -1 occurs for submenus. We don't handle them!
         */
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        /*
         * The selected item index is the itemId.
         */
        String titleSpec;
        AudioItem item = null;
        switch (menuItem.getGroupId()) {
            // Track info: the item is remembered and the progress dialog 3 is shown.
            // onPrepareDialog starts the fetch for pendingItem.
            case 6:
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;

            case 1:
                if (this.ringtoneAllowed) {
                    // The write-settings grant is checked first. Without it the flow goes through
                    // the system screen and continues in onActivityResult.
                    if (this.canWriteSettings()) {
                        // With the settings grant held, the flow goes straight to the storage
                        // permission step.
                        this.setAsWithPermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsWithPermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (!this.shareAllowed) {
                    break;
                }
                // Exactly one of intent and messageId is used below: the intent when an item was
                // found, the toast message otherwise.
                Intent intent = null;
                int messageId = 0;
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        String message = this.describeTrack(item);
                        // An item that yields no text falls back to the station name, wrapped in
                        // the listening_to string.
                        if (message.length() == 0) {
                            // Default message
                            titleSpec = StationNames.getName(this, this.accentColor);
                            message = this.getString(R.string.listening_to, titleSpec);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                if (intent != null) {
                    this.startActivity(intent);
                } else {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;

            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                this.playTrack(index);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, stop and reset act only when the service plays this same playlist and the
                // chosen row is its current track. Other rows are ignored.
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                }
                break;

            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean updated = false;
                    // Resetting the current track also rewinds the player. For any other track
                    // only its saved progress in the cache is set to 0.
                    if (isCurrent && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        // The rewind is asked of the service directly, not through an intent.
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped. A download
                    // needs a finite file.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Two separate request codes are needed. PendingIntent.getService with the
                        // same code and an equal intent would hand back one shared PendingIntent
                        // instead of two.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        // The play intent carries TRACK_INDEX, PLAYER_TYPE, PLAYLIST_ID and the
                        // manager prefix, so the service can find this playlist again when the
                        // intent fires later.
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94194_PlaylistManager.getPrefix());
                        // The title extra is added only when the title is non-empty.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio94194_PlaylistManager.createLoadIntent(this,
                                "Radio94194_playlist.json");
                        // The service also gets an intent that reloads this playlist file. This
                        // lets it rebuild the list when it plays after the download completes.
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                // With a bound cache service the download starts directly, with
                                // the play PendingIntent passed along.
                                this.audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                                Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                this.startService(cacheIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 downloads without autoplay, with the same downloadable and not-live checks
            // as group 11.
            case 12:
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; there is no intent fallback.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Deleting removes the cached copy by uri, either directly or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    item = this.playlist.getItem(index);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown group ids go to the superclass and return its result instead of true.
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Dialog 3 is the progress dialog for a fetch and dialog 2 is the info dialog; both are
     * managed through showDialog and removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item. Nothing
                // happens if no fetch is pending.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed dialog, so the next showDialog(3)
                            // creates a new one.
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cleared on any close, so a rotation after dismissal does not
                                // show the dialog again.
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it copies the stored fields into
     * the view; for dialog 3 it starts the fetch that suits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The info dialog is filled only while showingTrackInfo is set. A restored dialog
                // that no longer has data keeps its old content.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                // Title is always displayed
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // The title line is always visible and uses a placeholder when the title is
                    // empty.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                            this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View labelView;
                View dividerLineView;
                TextView textView;
                // Optional items
                labelView = this.trackInfoView.findViewById(R.id.artist_heading);
                dividerLineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows or hides its heading, divider line and text together,
                // so an empty field leaves no gap.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album, year, stream info and description follow the same show-or-hide pattern as
                // artist.
                labelView = this.trackInfoView.findViewById(R.id.album_heading);
                dividerLineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.year_heading);
                dividerLineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                labelView = this.trackInfoView.findViewById(R.id.description_heading);
                dividerLineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown;
                        // without one it is not restored.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new description has been laid
                            // out. A scroll before layout could be clipped to a shorter height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (dividerLineView != null) {
                        dividerLineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Progress dialog for a track-info fetch. Each path clears pendingTask and pendingItem
            // and then replaces this dialog with dialog 2.
            case 3:
                // Reached when the dialog is recreated with no fetch left to continue. The removal,
                // with a toast, is posted so it runs after the current showDialog call has finished.
                if (this.pendingItem == null) {
                    if (this.handler != null) {
                        this.handler.post(new Radio94194_TrackInfoErrorTask(this));
                    }
                    break;
                }
                final AudioItem item = this.pendingItem;
                if (item.type.isLiveStream()) {
                    // Shoutcast info is only retrieved if the url has changed
                    boolean retrieve = this.isNewBadHtml(item.uri);
                    if (retrieve) {
                        this.pendingItem = item;
                        // The listener reports back to this activity with the item, and the task
                        // receives the stream uri.
                        StreamInfoTask.AudioListener listener = new Radio94194_ShoutcastInfoListener(this, item);
                        pendingTask = new StreamInfoTask(listener);
                        pendingTask.execute(item.uri);
                    } else {
                        // Same uri as last time: the dialog opens with the item's own details and
                        // empty stream info, with no network request.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener infoCallback = new Radio94194_TrackInfoLoadedListener(this, item);
                    // Asset items are read from the app's packaged assets; any other item is
                    // fetched by uri through RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        this.pendingTask = task;
                        String assetPath = item.uri;
                        String baseFolder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist folder when one is set, for example
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        if (baseFolder != null && !"".equals(baseFolder)) {
                            assetPath = baseFolder + "/" + assetPath;
                        }
                        try {
                            // openFd throws an IOException for a missing asset or for one stored
                            // compressed.
                            task.execute(this.getAssets().openFd(assetPath));
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                // After the failure a Radio94194_ShowTrackInfoTask for the item is
                                // posted, with the pending state already cleared.
                                this.handler.post(new Radio94194_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        this.pendingTask = new RemoteInfoTask(infoCallback);
                        this.pendingTask.execute(item.uri);
                    }
                }
                break;
        }
    }

    /**
     * Fills the info dialog from the item plus optional stream details. The pending state is
     * cleared at once, before the posted part runs.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcast = "";
                    // The progress dialog is removed before dialog 2 is shown, both on the
                    // handler's thread.
                    removeDialog(3);
                    // The != test means only the exact instance returned by ShoutcastInfo.empty()
                    // counts as no stream info.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // line.separator is the platform line break used between the lines below.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // The stream name goes under the item title with a blank line between,
                            // for example "Title", empty line, "Name".
                            trackInfoTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online. The listener, peak, max and
                        // bitrate lines follow, one per line.
                        shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that values from an earlier track are
                    // not shown again.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item, so its row shows whenever the item has
                    // one.
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers once dialog 3 is gone: the fetch is over, so its state is
     * cleared as showTrackInfo does.
     */
    void clearTrackInfoLookup() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Called by the track info helpers after they set the fields: the new info starts scrolled to
     * the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null uri that differs from lastBad7Html. A null uri never triggers a fetch.
     */
    private boolean isNewBadHtml(String uri) {
        // For example, while lastBad7Html is null, every non-null uri returns true.
        return uri != null && !uri.equals(this.lastBad7Html);
    }

    /**
     * False when the cache service is not bound or the path is null or empty. Otherwise the
     * service maps the path, and the file must exist.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Builds "title (artist, album, year)", with the missing parts left out. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable item adds " " plus its
     * uri, and with no title the uri alone is used.
     */
    private String describeTrack(final AudioItem item) {
        String output = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                output = item.title;
                String artist = item.artist, album = item.album, year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    output += " (";
                    if (hasArtist) {
                        output += artist;
                        if (hasAlbum) {
                            output += ", " + album;
                        }
                        if (hasYear) {
                            output += ", " + year;
                        }
                    } else if (hasAlbum) {
                        output += album;
                        if (hasYear) {
                            output += ", " + year;
                        }
                    } else if (hasYear) {
                        output += year;
                    }
                    output += ")";
                }
                // The uri is added only in the titled branch, and only when hasShareableUri allows
                // it.
                if (item.hasShareableUri()) {
                    if (output.length() > 0) {
                        output += " ";
                    }
                    output += item.uri;
                }
            } else {
                // Fall back to the uri when there is no title
                if (item.uri != null && item.uri.length() > 0) {
                    output = item.uri;
                }
            }
        }
        // The result is always wrapped in listening_to.
        return this.getString(R.string.listening_to, output);
    }

    /**
     * The list position and player state are saved on every pause, so a later restoreListPosition
     * finds them.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * False when either side is missing; otherwise isSameAs decides, and it can hold for two
     * distinct instances.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Play is hidden and pause shown only when the service is playing this playlist. Playback of
     * any other list shows play here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // A true argument counts only when this screen's playlist is the one playing.
        isPlaying = isPlaying && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode is written both to this activity's playlist and to the service's. These may be
     * different instances, and the choice is also stored in the app preferences.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Prefs
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name, which getPlaylistMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Like setShuffleMode: the service, this playlist and the stored preference all get the new
     * mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            // Repeat goes to the service through its setter, while shuffle is written to the
            // service's playlist field.
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Prefs
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick repeated changes replace the text instead of piling up
     * messages. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; later calls only change the text.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the current track position
     * when the service was playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The audio service is kept on the freshly loaded playlist. If the service had been
        // playing a matching list, the same track stays current in the new instance.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the activity's current playlist instance, no
                // index recovery is needed and only the player state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    // A service playlist that does not match the new one belongs to other content.
                    // The service is left untouched in that case.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if the item it points to is the
                    // track the service is actually on. Otherwise the current item is looked up in
                    // the new list, first by item and then by uri, giving -1 when neither is
                    // found.
                    if (servicePlaylistCurrentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentIndex),
                                    this.audioService.getCurrentItem())) {
                        // For example, with the service list's index at -1 and the current item at
                        // position 6 of the new list, indexOf gives 6 and the new list's current
                        // index becomes 6.
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistCurrentIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistCurrentIndex == -1) {
                                servicePlaylistCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistCurrentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistCurrentIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
                    }
                }
                // The new playlist takes over the service's player state. The rows then show the
                // same playing or paused status as before the reload.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            // Also reached when the service had no playlist; the new list is then handed over as
            // it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Binding starts only when no binding is in place or under way. Without this, onStart after
     * onStop would bind twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from PodcastPreferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.galravik.californiaradio.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            // These five actions are all the player broadcasts that AudioServiceReceiver handles.
            String[] actions = new String[]{
                    "com.galravik.californiaradio.broadcast.STATE_CHANGED",
                    "com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "com.galravik.californiaradio.broadcast.POSITION_CHANGED",
                    "com.galravik.californiaradio.broadcast.TRACK_CHANGED",
                    "com.galravik.californiaradio.broadcast.ERROR"
            };
            // The filter is built from the first action, then the rest are added. Null entries are
            // skipped.
            IntentFilter intentFilter = null;
            if (actions != null) {
                String action0 = actions[0];
                if (action0 != null) {
                    intentFilter = new IntentFilter(action0);
                    if (intentFilter != null) {
                        for (int i = 1; i < actions.length; i++) {
                            action0 = actions[i];
                            if (action0 != null) {
                                intentFilter.addAction(action0);
                            }
                        }
                    }
                }
            }
            if (intentFilter != null) {
                // A broadcast matches only if all its categories are in the filter; broadcasts
                // with no category still match.
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.audioServiceReceiver = new AudioServiceReceiver();
                if (this.audioServiceReceiver != null) {
                    this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
                }
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // Loaded and expanded lists, load failures, saves and errors from the playlist manager
            // all go to PlaylistManagerReceiver.
            String[] actions = new String[]{
                    "com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.ERROR"
            };
            IntentFilter intentFilter = null;
            if (actions != null) {
                String action0 = actions[0];
                if (action0 != null) {
                    intentFilter = new IntentFilter(action0);
                    if (intentFilter != null) {
                        for (int i = 1; i < actions.length; i++) {
                            action0 = actions[i];
                            if (action0 != null) {
                                intentFilter.addAction(action0);
                            }
                        }
                    }
                }
            }
            if (intentFilter != null) {
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                this.playlistManagerReceiver = new PlaylistManagerReceiver();
                if (this.playlistManagerReceiver != null) {
                    this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
                }
            }
        }
        // Refreshes the controls at once from an already bound service. A first bind does the same
        // in onServiceConnected.
        this.updateNowPlaying();
    }

    /**
     * An expandable playlist is saved when the screen leaves view, unless the manager is already
     * saving or expanding. This avoids two writes to the same file.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio94194_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding is cleared together with serviceBound so that onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;

        }
        // Each receiver field is set to null after unregistering. onStart then registers a fresh
        // one, and registration always pairs with onStop.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Removing the progress loop from both views stops the one-second polling while the screen
        // is hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        // Cleared so that the next updateNowPlaying looks up the title view again and reloads
        // the title.
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // A running track-info fetch is cancelled, so its callback does not reach a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        // Dropped so the destroyed activity no longer holds the service.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The keys here must match the ones read in onCreate. The info dialog's scroll offset is read
     * from the live view, so a rotation keeps the reader's place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch in progress is saved through its item. onCreate then sees GettingTrackInfo and
        // loads the playlist with a maximum age of 0.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Saved even when null, so a restored screen compares against the same value.
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saved so a menu built after recreation still starts a deferred indicator.
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause resets it
        // to false.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When coming back to an expandable playlist, the manager's last status decides the next step.
     * After an expansion the playlist is expanded again; after a save it is reloaded if under 24
     * hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94194_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 hours is 86,400,000 ms as the maximum age.
                this.loadPlaylist(TimeUnit.HOURS.toMillis(24L));
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do here
    }

    /**
     * The checks run in order: external storage mounted, index valid, not a live stream, and
     * telephony present for a ringtone. Each failure shows a toast and stops.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String message = this.getString(R.string.unable_to_set_no_external_storage,
                    this.getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item = null;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = this.getString(R.string.unable_to_set_live_stream,
                            this.getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    String message = this.getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type; its outcome comes back as RINGTONE_SET or ERROR.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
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
        return this.getString(resId);
    }

    /**
     * Runs after WRITE_SETTINGS has been granted. It also needs WRITE_EXTERNAL_STORAGE before
     * handing the track to SetRingtoneService. The request code doubles as the sound kind: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void setAsWithPermission(int requestCode, int index) {
        // Stored before asking, because the permission result and the rationale dialog come back
        // later. They need the code and the track index to carry on.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, and after the user sees the
                // explanation, try again to request the permission. Use a dialog
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from the field at click time. A cancel
                                        // or negative answer in between resets it to -1.
                                        ActivityCompat.requestPermissions(Radio94194.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the track is set at once. The pending values are
            // then cleared, which means one request is served only once.
            int ringtoneType = -1;
            // Codes other than 1 to 3 set nothing but still clear the pending values.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.setTrackAs(index, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.setTrackAs(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.setTrackAs(index, ringtoneType);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 come from setAsWithPermission. Any other code goes to the superclass,
     * but the pending values are still cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // For example, code 2 with a granted permission sets the track at pendingTrackIndex as the
        // notification sound.
        int ringtoneType = -1;
        switch (requestCode) {
            case 1:
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        if (ringtoneType != -1) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission is granted
                this.setTrackAs(this.pendingTrackIndex, ringtoneType);
            }
        }
        // Cleared for every code, so a stale index never carries into the next request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the system screen for changing system settings. On return the grant is
     * checked again, because the result code says nothing about the user's choice.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50: result of the write settings permission screen
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes the interrupted request with the code and index saved before leaving,
                // now at the storage-permission step.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    // Continue
                    this.setAsWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API level 23 there is no user-controlled write-settings grant, so true is returned
     * there. Settings.System.canWrite only exists from API 23.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step for ringtone, notification and alarm: the user is sent to the system
     * write-settings screen for this package. The result comes back in onActivityResult with code
     * 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings page for this app only, not
                                // the full list of apps.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers a dialog dismissed with back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Counts as having telephony unless the manager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean gotTelephony = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                gotTelephony = false;
            }
        }
        return gotTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities' class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Connection for the cache service; it sets audioCacheService, which the context menu actions
     * and CacheSyncTask use when it is present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache service is bound, it switches to the shared cache file and merges the
            // older per-playlist file into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94194_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Runs once the player service binds. It adopts the service's playlist when it matches this
     * one, so the list and the player share one Playlist instance and one current index. It then
     * consumes any autoplay request that refreshPlaylistView could not act on because the service
     * was not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed first, before any playlist is adopted below.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                switch (audioService.getPlayerState()) {
                    // A paused player makes the elapsed time blink, as the Paused broadcast does.
                    case Paused:
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
            }
            // The handover needs both; without a playlist any pending autoplay waits for
            // refreshPlaylistView.
            if (playlist == null || audioService == null) {
                return;
            }
            Playlist servicePlaylist = audioService.getPlaylist();
            // An absent or empty service playlist is replaced by this activity's playlist.
            // Auto-start is turned off so that handing over the list does not start playback by
            // itself.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSameAs(servicePlaylist)) {
                // From here on the activity holds the service's own instance. Index changes made
                // by either side are then seen by both.
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // An explicit AutoPlayTrack index from the launching intent wins over the default
            // start at track 0. As in refreshPlaylistView, playback is started only when the
            // service is stopped, or paused on a different playlist. Both flags are cleared either
            // way, so a later reconnect does not play again.
            boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
            // For example, AutoPlayTrack 3 with a stopped service plays track 3; with the service
            // paused on this same playlist nothing plays, yet both flags are still cleared.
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

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Brings the cache records of every track in line with the files on disk and the player state.
     * It returns whether anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground and onPostExecute reach every playlist and
         * service through it.
         */
        Radio94194 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and calls the cache and audio services from there.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // The cache preferences are read once per run, so a change during a run takes
                // effect on the next one.
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isPlayingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, no item of this list is treated as
                    // current.
                    AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked for each item, so onStop's cancel ends the pass
                    // early.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (this.activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A flagged entry whose file is gone, or whose cache is turned off,
                            // loses its flag.
                            if (cacheItem.flagged) {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // Unflag if cacheItem is no longer available
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // Set to NONE if cacheItem is no longer available
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on. Live
                            // streams and items that cannot be downloaded stay queued.
                            if (autodownload && (state == CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
                                    (!isPlayingThisPlaylist || !isCurrent)) {
                                // A playing item that is no longer current
                                this.activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED when paused. A stopped player leaves the record as
                        // it is.
                        if (isPlayingThisPlaylist && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the flag and DOWNLOADED checks run; playing states are
                    // left alone.
                    int size = this.activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (this.activity.audioCacheService.isAvailable(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // Without a player, a flagged item whose file is still there is
                            // skipped and does not count as an update.
                            if (cacheItem.flagged) {
                                if (!(cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    // Unflag if cacheItem is no longer available
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    continue;
                                }
                                updated = true;
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    // Set to NONE if cacheItem is no longer available
                                    this.activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground.
            boolean updated = (Boolean) result;
            // A cancelled task never touches the list, even if it finished after onStop.
            if (!this.isCancelled() && updated) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Registered in onStart for the five player broadcasts; delivery is on the main thread, so
     * views are updated directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Player broadcasts about any other playlist are ignored. Nothing in this screen's
            // controls reflects them.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateString =
                        intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlayerState constant. Enum.valueOf
                // throws for a null or unknown name.
                switch (PlayerState.valueOf(playerStateString)) {
                    // Preparing shows the pause control at once, as if playing, and resets
                    // progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped is the only state that looks up the seek bar, and
                        // progressUpdater uses it from then on.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, any real title is cleared. The no_track text is left as it is,
                        // so it is not overwritten by a blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying restarts the progress loop while the player is playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts the blink; progressUpdater stops rescheduling
                    // once isPlaying is false.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since each row shows the play state of its
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; the time text is updated with or
                // without a seek bar.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // Now-playing text that arrives after a stop is blanked while a real title is
                // still shown. This keeps a late metadata update from bringing back the last
                // title. Empty or missing text shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayerState() == PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service once a second while it is playing, and stops rescheduling itself as soon
     * as isPlaying is false. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Scheduled on whichever view is present, seek bar first. A view that was
                        // never found cannot carry the next tick.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles the manager's outcomes: a loaded or expanded list replaces this screen's playlist, a
     * failed load starts an expansion, and an expansion error stops the indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, since the check compares
                // against the old instance. A service with no playlist counts as playing this one.
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat is always reset to OFF on load. Shuffle comes from getPlaylistMode rather
                // than from the saved file.
                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                ShuffleMode playlistShuffleMode = getPlaylistMode();
                // The manager hands the list over through its shared slot, the same slot
                // expandPlaylist and savePlaylist fill.
                Playlist newPlaylist = Radio94194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // A null result keeps the old playlist and does nothing more.
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // syncServicePlaylist runs before refreshPlaylistView, so the new list already
                    // carries the service's current index when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back at once, now carrying the shuffle and
                    // repeat values just applied.
                    savePlaylist();
                    // Uses the value worked out against the old playlist, before it was replaced.
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls for the new list and restarts the blink when its
                    // player is paused.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        switch (audioService.getPlayerState()) {
                            case Paused:
                                if (blinker != null) {
                                    blinker.start();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if ("com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Could not load the playlist, expand instead
                expandPlaylist();
            } else if ("com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                RepeatMode playlistRepeatMode = RepeatMode.OFF;
                ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio94194_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncServicePlaylist(playlist);

                    // Unlike a load, an expansion does not call savePlaylist here; expandPlaylist
                    // already asked the manager to save after expanding.
                    refreshPlaylistView();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager has no playlist to hand out, so the indicator
                // never keeps spinning after an expansion ends.
                stopRefreshIndicator();
            } else if ("com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.galravik.californiaradio.Radio94194.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusName =
                        intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // STATUS must name a PlaylistStatus constant, because Enum.valueOf throws for
                    // an unknown name. Only a failed expansion changes the UI here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
