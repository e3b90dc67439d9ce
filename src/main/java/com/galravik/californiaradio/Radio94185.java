/*
 * Runs a radio playlist screen that shows its tracks in a RecyclerView and drives playback by
 * sending action intents to AudioService, to which it binds in onStart and unbinds in onStop. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * requested from Radio94185_PlaylistManager, whose replies come back as local broadcasts and
 * replace the playlist field before it is handed to the service. Playback state returns the same
 * way to AudioServiceReceiver, which updates the play and pause buttons, title, seek bar and
 * blinking time. Setting a track as a system sound runs a chain of steps: settings-write
 * permission, then storage permission, then SetRingtoneService, with the pending request kept in
 * two fields across the asynchronous callbacks. Track info is fetched by a task started when the
 * progress dialog is prepared, and its result fills the fields that the info dialog displays.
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
import android.text.format.DateUtils;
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
 * Radio activity: lists the playlist tracks and controls their playback through {@link AudioService}.
 *
 * The playlist is loaded, expanded and saved by {@link Radio94185_PlaylistManager}.
 */
public class Radio94185 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // ------------------------------------------
    // Constants
    // ------------------------------------------

    private final static String PLAYLIST_FILENAME   = "Radio94185_playlist.json";

    // ---- dialogs ---------------------

    private final static int DIALOG_TRACK_INFO      = 2;
    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog; preparing the getting-info dialog starts the fetch, and the track-info
     * dialog displays the trackInfo fields once they are filled.
     */
    private final static int DIALOG_GETTING_INFO    = 3;

    // ------------------------------------------
    // Members
    // ------------------------------------------

    private static boolean enabled = true;

    /** Decides whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Bound audio service which controls playback */
    private AudioService audioService;

    /** Receives playback broadcasts from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /** True when the audio service connection is bound */
    private boolean serviceBound;

    /** Set when a bind request for the audio service is made */
    private boolean serviceBindRequested;

    /** Bound download caching service */
    private AudioCacheService audioCacheService;

    private AudioCacheApi cacheServiceHolder;

    /** True when the cache service connection is bound */
    private boolean cacheBound;

    /** Brings the cache states of the playlist items in line with the files and the player */
    private CacheSyncTask cacheSyncTask;

    /** Receive results of set ringtone requests */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receive playlist manager broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Task fetching the track info */
    TrackInfoTask currentTask;

    /** Content of the track info dialog */
    private View trackInfoView;

    /** Track info */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
       trackInfoDescription;

    /** Track whose info is being fetched */
    AudioItem pendingItem;

    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets empty Shoutcast info at
     * once instead of a network fetch. It is kept in instance state under the key "LastBad7Html",
     * and volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /** Local broadcaster */
    private LocalBroadcastManager localBroadcastManager;

    /** The playlist selected for this activity */
    private Playlist playlist;

    /**
     * Starts at -1 as unset; onCreate replaces -1 with StationNames.getDefaultIndex(this), and
     * both share actions pass the value to StationNames.getName to build the fallback text.
     */
    int accentColor = -1;

    // ---- saved instance state --------

    /** True if the track info dialog is being displayed */
    boolean showingTrackInfo;

    /** Scroll position for track info */
    int trackInfoScrollY;

    /** Text shown as the track title */
    private String statusText;

    /** Track which needs to be sent to the ringtone service */
    private int pendingRingtoneType = -1;
    /**
     * Set together with pendingRingtoneType; -1 in both means no sound request is waiting. The
     * type holds the context menu group (1 ringtone, 2 notification, 3 alarm) and is cleared on
     * every outcome: denial, cancel, or completion.
     */
    private int pendingRingtoneIndex = -1;

    // ---- audio player options --------

    /** Player type to use for podcasts */
    private PlayerType podcastMode = PlayerType.STREAM;

    /** Reused for short messages */
    private Toast toast = null;

    /** Colors to use for the controls */
    private int toolbarThemeColor = -536870913;
    /**
     * Both colors are overwritten by applyToolbarColors, first from onCreate and again when the
     * toolbar swatch arrives.
     */
    private int toolbarIconColor = -536870913;

    /** Control availability of context menu actions */
    private boolean ringtoneEnabled = false;
    /**
     * Each flag decides both whether onCreateItemContextMenu adds the entry and whether
     * onContextItemSelected acts on it; with these values only the share entry is offered among
     * the sound and share actions.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * shareVisible decides whether onCreateOptionsMenu keeps the share item in the toolbar,
     * separately from shareEnabled, which gates the per-track share entry.
     */
    private boolean shareVisible = true;

    // ---- display and user interface --

    /** Track when to make track time field visible or invisible for blink effect */
    private boolean blinkVisible = false;

    /** Makes the current time blink */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each call shows or hides the time view according to blinkVisible and then flips the
            // flag, so successive calls alternate; nothing happens before the time view has been
            // looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }) ;

    /** Posts work to the UI thread */
    private final Handler uiHandler = new Handler();

    /** Track list */
    protected RecyclerView recyclerView;

    /** Linear layout manager for {@link #recyclerView} */
    protected LinearLayoutManager listLayoutManager;

    /** Track progress */
    private SeekBar seekBar;

    /** Current time display */
    private TextView currentTimeView;

    /** Current track title */
    private TextView trackTitleView;

    /** Play button image */
    private ImageButton playButton;

    /** Pause button image */
    private ImageButton pauseButton;

    /** Stop button image */
    private ImageButton stopButton;

    /** Background color of the music controls */
    private int toolbarColor;

    /** Orientation when activity was created */
    private int displayRotation = -1;

    /** Track index to start playing automatically when the service connects */
    private int autoPlayTrack = -1;

    /** Will automatically start playing playlist */
    private boolean autoPlayPending;

    private boolean retainedInstance;

    /** Refresh item of the options menu */
    private MenuItem refreshMenuItem;

    // ---- podcasts --------------------

    /** Indicates whether to refresh playlist when activity is restarted */
    private boolean playlistExpandable;

    /** True if progress should be shown when action item becomes ready */
    private boolean refreshProgressShown;

    /** Whether the refresh action is shown */
    private boolean refreshNeeded;

    // ------------------------------------------
    // Interfaces
    // ------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
         * only sees broadcasts sent while the activity is started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped before any action is examined when the service is not playing
            // this activity's list, so another list's errors and title changes never reach these
            // controls.
            if (!isPlayingThisPlaylist())
                return;

            // After the switch, the adapter is told to rebind its rows for every state change, so
            // the list shows the new state of the current track.
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {

                /* Intent data */
                String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on a null or unknown value, and nothing here catches it.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // A track being prepared resets the seek bar and time to zero and shows the
                    // service's now-playing text before any position broadcast arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button, since the check above already
                        // proved this list is the one playing.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // updateControls restarts the once-a-second progressUpdater chain, which stops
                    // on its own whenever the service is not playing.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blink; every other handled
                        // state stops it.
                        startBlink();
                        break;
                    }
                    case Stopped: {
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is cleared only when it shows something other than the
                        // no-track text: a stopped player drops a stale track name but keeps that
                        // message, and a null status is left alone.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                /* Update the track list */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are rebound after every state change so each row reflects the new player
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {

                /* Intent data */
                if (seekBar != null) {
                    // The same position drives the seek bar progress and, through TimeFormatter,
                    // the time text; a missing extra gives 0.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Without a seek bar, for example after onStop cleared it, only the time text
                    // is updated.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: a null or empty title shows the no-track string; with the service
                // Stopped and the title showing "Song B", a new "Song A" blanks the title; if the
                // title already shows the no-track text, "Song A" is displayed.
                String title = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);

            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to update

            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title area, replacing the track name; a
                // broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles replies from Radio94185_PlaylistManager. The list itself is not in the
            // intent but is read from the manager's static current playlist, and replies that
            // arrive while the receiver is unregistered (between onStop and onStart) are not seen
            // here.
            String action = intent.getAction();

            // The shouldPlay test below reads as audioService != null && (service list == null ||
            // service list isSameAs the old playlist field): e.g. the service playing list X while
            // this activity shows Y gives false, so the service keeps X.
            if ("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The saved playlist was loaded

                // Hand the playlist to the service only if it plays no other playlist
                boolean shouldPlay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                // Repeat is reset to OFF on each load, while shuffle comes from getPlaylistMode,
                // where the saved preference wins.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                // Both modes are written onto the loaded object below before it reaches the
                // service, so the service never sees the values the file was saved with.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Replace the playlist object with the loaded one
                Playlist loadedPlaylist = Radio94185_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the activity's list, the service and the controls
                // unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist carries the service's current track over into the new object,
                    // then refreshList rebinds the adapter and may trigger autoplay against the
                    // service's updated list.
                    applyPlaylist(playlist);
                    refreshList();

                    // Saving right after loading writes the modes just set and makes the saved
                    // file match the object the activity now uses.
                    savePlaylist();

                    // When shouldPlay holds, the loaded list is handed to the service again, even
                    // if applyPlaylist already did so.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this class also sets
                        // playerType to 3.
                        audioService.playerType = 3;
                    }
                    // Controls are refreshed because the service may now report this list as its
                    // own.
                    updateControls();

                    // Adjust blinker state
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // A Paused broadcast received before this list matched the service's was
                        // dropped by AudioServiceReceiver, so the blink is started here instead.
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }

            } else if ("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved file, the list is rebuilt from resources; the result comes
                // back later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the playlist to the service only if it plays no other playlist
                boolean shouldPlay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist));

                // Same mode rules as for a loaded list: repeat is forced OFF and shuffle comes
                // from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Replace the playlist object with the expanded one
                Playlist expandedPlaylist = Radio94185_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case there is no savePlaylist call here, because
                // expandPlaylist asked the manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();

                    // shouldPlay was computed against the list in place before the swap, so it
                    // reflects which list the service played until now.
                    if (shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager's playlist is null, so the
                // spinner never outlives the expand request.
                hideRefreshProgress();

            } else if ("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed with PlaylistStatus.valueOf, which throws on an
                // unknown name; only ERROR_EXPANDING hides the refresh progress, and other errors
                // leave the UI as it is.
                String sStatus = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Text to share for a track
     * @param item track to describe
     * @return the "listening to" text
     */
    private String describeTrack(AudioItem item) {

        // Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
        // 1999)"; with a shareable uri the uri follows after a space. The result always passes
        // through the listening_to format string.
        String message = "";

        // A null item leaves the message empty, so only the listening_to wording is returned.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parts join in the fixed order album, artist, year, separated by ", ", and
                // missing parts are skipped, so there is never a leading comma inside the
                // parentheses.
                if (hasAlbum || hasArtist|| hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                message = title;

                // The uri is appended only when the item reports a shareable uri.
                if (item.hasShareableUri()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }

            } else {
                // Add just the URI to the text
                String uri = item.uri;
                // With no title, the message is the bare uri, or stays empty when the uri is also
                // empty.
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // The message is formatted into R.string.listening_to even when it is empty.
        return getString(R.string.listening_to, message);
    }

    /** Prompt for write_external_storage permission or set the sound */
    private void saveAsSoundWithPermission(int type, int index) {
        // The request is stored first because both the rationale dialog and
        // onRequestPermissionsResult finish it asynchronously from these fields.
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked at run time; without it the sound is set only after
        // the user grants it through the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog is shown only when the platform asks for one, typically
                // after an earlier denial; otherwise the system prompt opens at once.
                String message = getString(R.string.file_save_permission_request);
                // The positive button launches the request with pendingRingtoneType as request
                // code, so onRequestPermissionsResult can tell which sound type to set; the
                // negative button drops the request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the permission request, return via onRequestPermissionsResult
                                ActivityCompat.requestPermissions(Radio94185.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog by back or an outside touch drops the pending request,
                // like the negative button.
                DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                    }
                };
                // The request code of the direct request in the else branch is the type itself,
                // matching the cases in onRequestPermissionsResult.
                showPermissionDialog(message, listener, cListener);

            } else {
                // Launch the permission request, return via onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is previously granted
            switch (type) {
                // Context menu groups map to RingtoneManager types: 1 to ringtone, 2 to
                // notification and 3 to alarm; any other value sets nothing but still clears the
                // request below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clearing here means a later settings result in onActivityResult does not replay a
            // request that was already handled.
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }
    }

    /** Ask the playlist manager to load the saved playlist */
    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts; maxAge is
        // handed over as is, DAY_IN_MILLIS on a normal start and 0 while track info is shown or
        // being fetched.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94185.PlaylistManager.action.LOAD",
                null, this, Radio94185_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // startService returns at once, so the playlist field keeps its old value until the reply
        // broadcast arrives.
        startService(intent);
    }

    /** Set track metadata and show it */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // The lookup state is cleared at once, before the posted work runs, so a cancel of the
        // progress dialog in between finds no task to cancel.
        pendingItem = null;
        currentTask = null;

        // Listeners may call this off the UI thread; uiHandler was created with the activity, so
        // the dialog work runs on the activity's thread.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog discards the managed progress dialog, so it is not brought back
                    // when the activity is recreated.
                    removeDialog(DIALOG_GETTING_INFO);
                    populateTrackInfo(item, info);
                    // The scroll is reset and the flag set before showDialog because
                    // onPrepareDialog fills the dialog only while showingTrackInfo is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers once the progress dialog is gone: the fetch is over, so its
     * state is cleared as showTrackInfo does.
     */
    void clearTrackInfoLookup() {
        pendingItem = null;
        currentTask = null;
    }

    /** Called by the track info helpers after they set the fields: the new info starts at the top */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Set track metadata from the item and the Shoutcast response data */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo info) {

        // Fields are filled here for onPrepareDialog to display; the Shoutcast section stays empty
        // unless stream data is present.
        String describeShoutcast = "";
        // A null info or the value returned by ShoutcastInfo.empty(), compared by reference, gives
        // a title-only record.
        if (info != null && info != ShoutcastInfo.empty()) {

            // The platform line separator joins the title parts and the five status lines.
            String lineSep = System.getProperty("line.separator");

            // Example: item title "Station" and song title "Tune" give "Station", a blank line,
            // then "Tune"; an empty song title leaves just "Station".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and any other value as online, followed by listener
            // counts, the peak, the maximum and the bitrate, one per line.
            describeShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);

        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = describeShoutcast;
        // Artist, album and year are blanked on each fill, so values from an earlier track never
        // remain and the dialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item itself, not from the fetched data, and may be null,
        // which hides its section.
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener that tells them apart by the which argument, while back
        // or an outside touch goes to the cancel listener; every caller clears the pending request
        // on anything but the positive button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Show the play or the pause button based on state
     */
    private void updatePlayPauseButtons(final boolean shouldPlay) {

        // Exactly one of the two buttons is shown once both have been found; the play button is
        // shown unless shouldPlay is true and this list is the one playing.
        boolean setToPlay;
        // Example: shouldPlay true while the service plays another list still shows the play
        // button.
        if (shouldPlay && isPlayingThisPlaylist()) {
            setToPlay = false;
        } else {
            setToPlay = true;
        }

        // The button fields are looked up lazily here because this can run before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setToPlay) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setToPlay) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /** True if the cached file exists */
    private boolean cachedFileExists(String fileName) {
        // False unless the cache service is bound and the name is non-empty; the path comes from
        // the cache service and the check touches the file system, so it is slow enough for
        // CacheSyncTask's background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /** True if the uri differs from the last one whose page gave no info */
    private boolean isNewHtml(String uri) {
        // A null uri counts as not new, so a live stream without a uri is shown with empty info
        // and no fetch.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /** Prompt for modify_system_settings permission */
    private void requestSettingsPermission(int type, int index) {

        // Requests are stored before the dialog because the answer arrives later, in
        // onActivityResult.
        pendingRingtoneType = type;
        pendingRingtoneIndex = index;

        // The settings page below is opened only after the user agrees in this dialog; any other
        // choice drops the request.
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri sends the user to this app's own write-settings page.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        // 50 is the request code matched in onActivityResult, which rechecks
                        // canWriteSettings and moves on to the storage permission step.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cListener);

    }

    /** Apply this playlist to the audio service */
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or the new list is null.
        if (audioService != null && newPlaylist != null) {
            // A service without a list simply adopts the new one below, with no track carried
            // over.
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.prepare();
                // When the service's list does not match the list in place, the new list is
                // adopted only if it isSameAs the service's list, and then the current track is
                // carried over; otherwise the service keeps its other list.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the current track in the new list
                    int currentIndex = currentList.getCurrentIndex();
                    // The index from the service's list is kept only if it still names the track
                    // the service is playing; otherwise the playing item is searched in the new
                    // list, first by item, then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays "Track B" at index 4 and the new list has
                            // it at index 2, so the new list's current index becomes 2.
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The player state is copied so the new object reports the same playing, paused or
                // stopped state as the list it replaces.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The hand-over happens whenever the method did not return early, including when the
            // service had no list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }

    }

    /** Show a short toast, reusing the same one */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // One toast is reused so repeated toggles replace its text instead of queuing toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /** Color the controls, from the toolbar theme if no color is given */
    private void applyToolbarColors(int themeColor) {

        // -1 asks for the primary color of the toolbar_theme attribute; if that theme does not
        // resolve, toolbarThemeColor keeps its earlier value.
        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarThemeColor = themeColor;
            }
        } else {
            toolbarThemeColor = themeColor;
        }

        // The icon color defaults to the theme color and is replaced by the theme's accent when
        // the toolbar theme resolves.
        toolbarIconColor = toolbarThemeColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), toolbarThemeColor);
        }

        // Views are looked up on every call rather than through the cached fields, so this works
        // before those fields are set and after onStop clears some of them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(toolbarThemeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(toolbarThemeColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * Checks run in a fixed order, each ending with a long toast: storage mounted, playlist
     * present, valid index, not a live stream, and telephony for ringtones; the result of the
     * service work comes back as a broadcast.
     */
    private void setAsSound(int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null, which gives the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index))
                    selectedItem = playlist.getItem(index);

                if (selectedItem != null) {

                    // Live streams have no file to copy, so every sound type is refused for them.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, its playlist folder and the RingtoneManager type are all
                    // SetRingtoneService receives.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    service.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up lazily and cached; until it exists the text is silently dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The playlist cursor moves first, so the list handed to the service already points at the
     * chosen track; it moves even when the adapter has no item at that index.
     */
    private void playTrack(int index) {

        // Update the position before starting
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so it reflects the list the adapter was last
        // given.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        // Without a bound service nothing is started; the index change above stays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is switched off before the explicit play request, so only the intent below
            // starts playback.
            audioService.setAutoStart(false);
            // The play action comes from the service instance, and the track index travels as an
            // extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);

            // updateControls sets the title only while this field is null, so clearing it makes
            // the new now-playing text appear.
            trackTitleView = null;
            // When not yet bound, binding to the same intent lets onServiceConnected refresh the
            // controls; serviceBindRequested keeps onStart from binding twice.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }

        }
    }

    /** Set the text of the track title */
    private void setTrackTitle(String title) {
        // statusText also feeds onSaveInstanceState and the Stopped checks in
        // AudioServiceReceiver.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /** Label for the sound types */
    private String soundTypeName(int type) {
        // Only the three RingtoneManager types have labels.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Any other type throws; setAsSound is only reached with one of the three.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Name of the analytics event */
    private static String getEventName() {
        // Builds "radio_event" by lower-casing both parts.
        String prefix = "Radio" + "_";
        String suffix = "event";
        return prefix.toLowerCase() + suffix.toLowerCase();
    }

    /** Set the shuffle mode on the playlists and remember it */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode goes to both the activity's list and the service's list, since they can be
        // different objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Persisted under PLAYLIST_MODE, which getPlaylistMode reads before anything else; commit
        // writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit blocks until the write is done, so a read right after sees the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Set the repeat mode on the service and the playlist and remember it */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter, while the activity's list gets the field
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Persisted under REPEAT_MODE in the shared audio preferences, using commit like
        // setPlaylistMode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // ------------------------------------------
    // Listeners
    // ------------------------------------------

    /*
     * Play the clicked track
     */
    @Override
    public void onItemClick(int index) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // The group id names the action and the item id carries the track index;
        // onContextItemSelected decodes both, and invalid indexes get no menu entries.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry, added only when the track exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm need only their
            // flags.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94185_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    return false;
}

    @Override
    public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
}

    @Override
    protected boolean isDetailActivity() {
    return false;
}

        @Override
        protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
    return true;
}

    /**
     * requestCode 50 comes from requestSettingsPermission; other codes pass straight to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {

        // On return from the settings page the permission is checked again; if granted, the stored
        // request continues at the storage permission step.
        if (canWriteSettings()) {
            // Both fields must be set; a request already cleared by a cancel is not replayed.
            if (pendingRingtoneType != -1 && pendingRingtoneIndex != -1) {
                saveAsSoundWithPermission(pendingRingtoneType, pendingRingtoneIndex);
            }
        } else {
            // Permission was denied
            pendingRingtoneType = -1;
            pendingRingtoneIndex = -1;
        }

    }
    // super runs after the request code check for every result, including 50.
    super.onActivityResult(requestCode, resultCode, data);
}

    @Override
    public void onBackPressed() {
    super.onBackPressed();
}

    @Override
    public void onClick(View v) {
        // Button ids drive the transport; prev and next control the service only when it plays
        // this list and otherwise move only the list's own cursor.
        if (v != null) {
            int resId = v.getId();

            if (resId == R.id.play) {
                if (audioService != null) {
                    // The activity's list is handed over before play, so the service plays this
                    // list from its current index, or from 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (resId == R.id.pause) {
                // Pause and stop are sent whenever the service is bound, whatever list it plays.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (resId == R.id.prev) {
                // While the service plays this list, it moves the track itself.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When another list or nothing is playing, only the cursor moves and the rows
                    // are redrawn; no playback starts.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (resId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is passed as the advance reason for a user-driven next.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (resId == R.id.indicator_shuffle) {

               /* Toggle the shuffle mode */
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The toggle starts from getPlaylistMode, so the saved preference wins over the
                // list's field; SHUFFLE and any other value switch back to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (resId == R.id.indicator_repeat) {

                /* Cycle through repeat modes, first is initial value*/
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The cycle starts from the list's repeat mode, or OFF when there is no list or no
                // mode.
                if (playlist != null && playlist.repeatMode != null)
                    repeatMode = playlist.repeatMode;

                // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, each with a toast.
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

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Track entries carry the index as item id; -1 marks entries that are not per-track and go
        // to super.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        // Group ids: 6 track info, 1 to 3 sound types, 4 share, 11 download and play, 12 download,
        // 13 cancel download, 19 remove from cache, 14 and 15 play, 16 pause, 17 stop, 18 reset
        // progress.
        int groupId = item.getGroupId();
        switch (groupId) {

            case 6: {
                // Track info
                if (this.playlist != null) {
                    // The item is read without an index check; onCreateItemContextMenu only adds
                    // entries for valid indexes.
                    AudioItem entry = this.playlist.getItem(index);
                    if (entry != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = entry;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;
            }
            // Each sound type first needs settings-write permission and then storage permission;
            // the group id doubles as the type and the permission request code.
            case 1: {
                // Ringtone
                if (ringtoneEnabled) {
                    // canWriteSettings is true below API 23, so older devices go straight to the
                    // storage step.
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveAsSoundWithPermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            // The share text comes from describeTrack and is sent as plain text through an
            // ACTION_SEND chooser.
            case 4: {
                // Share
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            // The fallback text uses StationNames.getName with accentColor.
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        StationNames.getName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Downloads the track and then plays it: the play request is wrapped in a
            // PendingIntent that the cache service fires once the file is ready.
            case 11: {
                // Download, then play
                if (this.playlist != null) {
                    AudioItem item_ = this.playlist.getItem(index);
                    // Only downloadable tracks that are not live streams qualify; anything else is
                    // ignored silently.
                    if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {

                        // A fresh request code per download keeps PendingIntents apart: ones
                        // differing only in extras would otherwise be merged by the platform.
                        int notificationId = RequestCodes.next();

                        // This local shadows the field for the rest of the block.
                        Playlist playlist = this.playlist;

                        String title = item_.title;
                        // The play intent names the list by id and manager prefix, so the service
                        // can identify it when it fires later.
                        Intent audioServiceIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            audioServiceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist.id);
                        audioServiceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94185_PlaylistManager.getPrefix());

                        if (title != null && ! title.isEmpty()) {
                            audioServiceIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }

                        // The load intent, wrapped in its own PendingIntent, lets the service
                        // reload the saved playlist file if it needs the list again.
                        Intent loadIntent = Radio94185_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        audioServiceIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A flags value of 0 means an existing PendingIntent with the same request
                        // code and an equal intent is reused.
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, audioServiceIntent, 0);
                        if (pendingIntent != null) {

                            // With a bound cache service the download is queued directly;
                            // otherwise the service is started with a DOWNLOAD action carrying the
                            // uri, autoplay on, and the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item_.uri, false, true, pendingIntent);
                            } else {
                                Intent service = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.galravik.californiaradio.extra.FROM_URI", item_.uri);
                                service.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                service.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(service);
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
            case 12: {
                // Download
                if (this.playlist != null) {
                    AudioItem item_ = this.playlist.getItem(index);
                    if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {

                        // Same routing as above with autoplay off and no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item_.uri);
                        } else {
                            Intent service = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.galravik.californiaradio.extra.FROM_URI", item_.uri);
                            service.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem item_ = this.playlist.getItem(index);
                    if (item_ != null) {
                        audioCacheService.cancelDownload(item_.uri);
                    }
                }
                break;
            }
            // Deletion goes straight to a bound cache service, otherwise through a DELETE action
            // intent.
            case 19: {
                // Remove from the cache
                if (this.playlist != null) {
                    AudioItem item_ = this.playlist.getItem(index);
                    if (item_ != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item_.uri);
                        } else {
                            Intent service = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.galravik.californiaradio.extra.FROM_URI", item_.uri);
                            startService(service);
                        }
                    }
                }
                break;
            }
            // Both play groups go through playTrack, which also hands this list to the service.
            case 14:
            case 15: {
                // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this list and the chosen row is its
            // current track.
            case 16: {
                // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    // Rows other than the current one are ignored silently.
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                // Reset the progress
                if (audioService != null && playlist != null) {
                    // Tracks a successful reset so the rows are redrawn only when something
                    // changed.
                    boolean reset = false;

                    // The current track of the playing list is reset in the player and, with a
                    // bound cache service, its stored progress is set to 0.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        reset = true;
                    }
                    // Other tracks need a bound cache service; without one nothing is reset and
                    // the list is not redrawn.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Unknown groups are left to super; every handled group returns true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super runs first because it sets the content view that the lookups below depend on.
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering the receivers in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94185_activity_title);

        // The control bar is inflated from a stub; NO_ID leaves the inflated root with the id from
        // radio_controls itself.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlView = musicControls.inflate();

            if (controlView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop go to onClick.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is required: the next line dereferences it directly.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // accentColor is set once from StationNames.getDefaultIndex.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // Restored fields must match the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running at save time; it counts as getting
            // info, which makes the playlist load below immediate.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored title is put back in the title view right away, before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // These three restore the refresh action state; they are overwritten below only when
            // the manager is idle.
            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent localIntent = getIntent();
        if (localIntent != null) {
            // AutoPlayTrack picks the track for onServiceConnected or refreshList to start; -1
            // means none.
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = localIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification may autoplay; recreation and
        // notification taps keep the current playback.
        this.autoPlayPending = (savedInstanceState == null && !fromNotification);

        // With the manager idle, expandable lists are loaded from file and others built here; a
        // busy manager will answer with its own broadcast.
        if (!Radio94185_PlaylistManager.isLoadingOrExpanding(this)) {
            // The check uses the track types and files resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94185_track_types, R.array.Radio94185_track_files);
            if (playlistExpandable) {
                // The refresh icon in the ActionBar is switched on by this
                refreshNeeded = true;

                // Reload at once while track info is shown or fetched
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;

                // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and only while the
                // receivers registered in onStart are in place.
                startPlaylistLoad(maxAge);

            } else {

                // Create playlist in UI thread
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94185/radio_playlist_462573_504518_94185";
                expander = expander.withResources(this,
                        R.array.Radio94185_track_files,
                        R.array.Radio94185_track_titles,
                        R.array.Radio94185_track_descriptions,
                        R.array.Radio94185_track_types);

                // The expander gets the same settings as in expandPlaylist, but with the resource
                // arrays attached, so build() yields a complete list synchronously.
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;

                expander.ownerClassName = this.getClass().getName();
                // The list is ready before the service connects, so onServiceConnected can hand it
                // over.
                this.playlist = expander.build();
                refreshList();
            }

        } else {
            // After recreation the saved expandable flags are kept; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                // Only determine if playlist can be expanded when starting, otherwise use saved state
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94185_track_types, R.array.Radio94185_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expand shows the spinner, or remembers to once the menu exists.
            if (Radio94185_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the default rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * The managed dialog framework creates each dialog once and calls onPrepareDialog before every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its children.
        case DIALOG_TRACK_INFO: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK or cancel stops onSaveInstanceState from
                            // recording the dialog as shown.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

            Dialog dialog = builder.create();

            return dialog;
        }
        // The progress dialog itself starts the fetch: onPrepareDialog launches the task whenever
        // it is shown.
        case DIALOG_GETTING_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling also interrupts the running task; without a current task,
                    // cancelling leaves the state as it is.
                    if (currentTask != null) {
                        currentTask.cancel(true);

                        currentTask = null;
                        pendingItem = null;
                        // removeDialog discards the managed instance, so the next lookup builds a
                        // fresh progress dialog.
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }

            });
            return dialog;
        }
    }
    return super.onCreateDialog(id);
}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is pinned to the toolbar with its icon when visible, and removed otherwise.
    if (shareVisible) {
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

    // The refresh item is kept only for expandable lists; refreshMenuItem stays null otherwise,
    // which showRefreshProgress and hideRefreshProgress check.
    if (refreshNeeded) {
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A spinner requested before the menu existed is shown now.
        if (refreshProgressShown) {
            showRefreshProgress();
        }

    } else {
        refreshMenuItem = null;
        menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
}

    @Override
    public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

    @Override
    public void onDestroy() {

    // Stop fetching track info for a destroyed activity
    if (currentTask != null) {
        // Cancelling keeps the task from calling back into a destroyed activity.
        currentTask.cancel(true);
        currentTask = null;
    }

    // Only the reference is dropped here; the binding itself ended in onStop.
    pendingItem = null;
    audioService = null;

    super.onDestroy();
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items set refresh and report true; items that do not set it, such as the shuffle
    // items, also fall through to super.
    int itemId = item.getItemId();
    boolean refresh = false;
    switch (itemId) {
        case R.id.refresh: {
            // The list position is saved first, so refreshList scrolls back to it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            refresh = true;
            break;
        }
        // Each repeat item applies its mode only when a playlist exists.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                setRepeatMode(repeatMode, null);
                refresh = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, null);
                refresh = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, null);
                refresh = true;
            }
            break;
        }
        // Shuffle items apply even without a playlist; the mode is persisted and reaches the
        // service's list.
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setPlaylistMode(shuffleMode, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setPlaylistMode(shuffleMode, null);
            break;
        }
        // This item only shows a toast.
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            refresh = true;
            break;
        }
        case R.id.share: {

            String message = "";
            // Share prefers what the service is playing: its now-playing text, unless it is the
            // no-track text, plus the current item's shareable uri.
            if (audioService != null && audioService.hasTrack()) {
               String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem item_ = audioService.getCurrentItem();
                if (item_ != null && item_.hasShareableUri()) {
                    if (message.length() > 0) message += " ";
                    message += item_.uri;
                }
            } else {
                // Without a service track, the list's current item is described; -1 means no
                // current track and leaves the message empty.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item_ = playlist.getCurrentItem();
                    message = describeTrack(item_);
                }
            }
            // Example: nothing playing and no current index gives the station name from
            // StationNames.getName in the listening_to text.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getName(this, accentColor));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(share);
            refresh = true;
            break;
        }

        // Stop is sent whenever the service is bound.
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            refresh = true;
            break;
        }
    }

    // Items that set refresh are reported handled without calling super.
    return refresh || super.onOptionsItemSelected(item);
}

    @Override
    public void onPause() {
    super.onPause();

    // The list position, player state and current track are saved on every pause, so a later
    // refreshList can scroll back.
    saveListPosition();

    retainedInstance = false;
}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {

        case DIALOG_TRACK_INFO: {
            // The fields are filled only while showingTrackInfo is set and the view exists;
            // otherwise the dialog shows what was filled before.
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the data before the dialog is shown
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title text.
                if (titleView != null)
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

                // Each section (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when the field is non-empty, and hides all three
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                /* Hide track description if there is none */
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                // The description is the only section whose display also restores the saved scroll
                // position.
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Defer scrolling until the text is laid out
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll position is restored only when a description exists, since
                        // that is the branch that posts the scroll.
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            break;
        }

        // Picks the fetch by track type: live streams query Shoutcast stream info, assets are read
        // from the APK, and others are fetched remotely.
        case DIALOG_GETTING_INFO: {
            // The pending item is copied into a final local for the anonymous listeners and to
            // survive the field being cleared.
            final AudioItem pendingEntry_ = pendingItem;
            if (pendingEntry_ != null) {
                // Live streams whose uri equals lastBadHtml skip the network and show empty
                // Shoutcast info straight away.
                if (pendingEntry_.type.isLiveStream()) {
                    if (isNewHtml(pendingEntry_.uri)) {

                        pendingItem = pendingEntry_;
                        // The listener receives the activity and item, and reports back through
                        // showTrackInfo or the other helper methods above.
                        StreamInfoTask.AudioListener listener = new Radio94185_ShoutcastInfoListener(this, pendingEntry_);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        // currentTask is set before execute so cancelling the progress dialog can
                        // reach the task.
                        currentTask = task;
                        task.execute(new String[]{pendingEntry_.uri});

                    } else {
                        showTrackInfo(pendingEntry_, ShoutcastInfo.empty());
                    }

                } else {
                    pendingItem = pendingEntry_;

                    TrackInfoListener listener = new Radio94185_TrackInfoLoadedListener(this, pendingEntry_);
                    // Assets are opened as file descriptors on the UI thread, then read by the
                    // task.
                    if (pendingEntry_.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String uri = pendingEntry_.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder uses the uri as is.
                            if (folder != null && ! "".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioex) {
                            // A missing asset ends the lookup, and ShowTrackInfoTask is posted
                            // with the item so whatever the item holds is still shown.
                            ioex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Radio94185_ShowTrackInfoTask(this, pendingEntry_));
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets are fetched from their
                        // uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{pendingEntry_.uri});
                    }
                }
            } else {
                // With no pending item the progress dialog is removed and a toast says so. The
                // removal is posted so it runs after this prepare call returns.
                if (uiHandler != null) {
                    // Posted work runs after the framework finishes showing this dialog.
                    uiHandler.post(new Radio94185_TrackInfoErrorTask(this));
                }
            }
            break;
        }
    }
}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the context menu group of the sound type
    switch (requestCode) {

        // Empty grantResults mean the prompt was dismissed; each case sets the sound only when the
        // first result is granted.
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // The pending request is cleared for every request code, whether or not it was granted.
    pendingRingtoneType = -1;
    pendingRingtoneIndex = -1;
}

    @Override
    protected void onRestart() {
    // Only expandable lists refresh on restart; fixed lists keep the object built in onCreate.
    super.onRestart();
    if (playlistExpandable) {

        // Ads are refreshed only on this expandable-list path.
        AdLoader.refresh();

        // EXPANDED means the manager's list came from a fresh expand, so it is expanded again;
        // SAVED reloads the file, allowing a day of age. Other statuses do nothing.
        PlaylistStatus status = Radio94185_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();

        } else if (status == PlaylistStatus.SAVED) {
            startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }
}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
}

    @Override
    public void onResume() {
    super.onResume();

}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    // super first, so the framework's view and managed-dialog state are saved alongside these
    // keys.
    super.onSaveInstanceState(savedInstanceState);

    // A pending item means a fetch was running; saving it lets onCreate load the playlist at once.
    if (this.pendingItem != null) {
        savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    // The keys here must match the ones onCreate reads back.
    savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The scroll position is read live from the dialog's scroll view, so it survives rotation.
    if (showingTrackInfo && trackInfoView != null) {
        View scrollview = trackInfoView.findViewById(R.id.scrollview);
        if (scrollview != null) {
            this.trackInfoScrollY = scrollview.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
    }
    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

    // Refresh action state, so the recreated activity knows whether to show the refresh item and
    // its spinner.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
    savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    savedInstanceState.putString("StatusText", this.statusText);
}

    @Override
    public void onStart() {
    // Binding and receiver registration are undone in onStop, so each start/stop pair registers
    // once.
    super.onStart();

    // The podcast player type is read from preferences on every start.
    this.podcastMode = PodcastPreferences.getPlayerType(this);

    // Bind the audio service unless bound or requested
    if (!serviceBound && !serviceBindRequested) {
        // The flag is set before bindService so a second onStart, or playTrack, does not bind
        // again before the connection callback.
        serviceBindRequested = true;
        Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created only when null; onStop nulls them after unregistering, so each start
    // registers a fresh set.
    if (audioServiceReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
        intentFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intentFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
        intentFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
        intentFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver();
        if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (setRingtoneReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
        intentFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        setRingtoneReceiver = new SetRingtoneReceiver();
        if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentFilter.addAction("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addAction("com.galravik.californiaradio.Radio94185.PlaylistManager.broadcast.ERROR");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new PlaylistManagerReceiver();
        if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }
    // Refreshes the controls in case the service is already connected; otherwise
    // onServiceConnected does it.
    updateControls();
}

    @Override
    public void onStop() {
    // Saves an expandable list unless the manager is already saving or expanding, then releases
    // everything onStart acquired.
    super.onStop();

    // Save the playlist if it was expanded but not saved yet
    if (playlistExpandable && !Radio94185_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

    // The cache sync task is cancelled so it stops touching the activity's state after stop.
    if (cacheSyncTask != null) {
        cacheSyncTask.cancel(true);
        cacheSyncTask = null;
    }

    // Both flags are reset so the next onStart binds again; audioService keeps its reference until
    // onDestroy.
    if (serviceBound) {
        unbindService(audioServiceConnection);
        serviceBound = false;
        serviceBindRequested = false;
    }

    // Receivers are unregistered in the order they were registered and nulled so onStart makes new
    // ones.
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

    // progressUpdater may be posted on either view, so callbacks are removed from both.
    if (currentTimeView != null)
        currentTimeView.removeCallbacks(progressUpdater);
    if (seekBar != null)
        seekBar.removeCallbacks(progressUpdater);

    // Nulling the cached views makes the next updates look them up again.
    trackTitleView = null;

    seekBar = null;

    // The spinner is collapsed and its pending flag cleared on every stop.
    hideRefreshProgress();
}

    /** Set colors from the toolbar swatch */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int themeColor) {

        // -1 means no primary color; only a real color recolors the control bar's background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        // themeColor goes to applyToolbarColors, where -1 again means the theme's own color.
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
}

    @Override
    protected void setContentView() {
    setContentView(R.layout.audio_main);
}

    /** Connection to the audio service */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; later steps check audioService for
            // null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls refresh first so buttons and time reflect the service before the playlist
            // hand-over.
            updateControls();

            // Adjust blinker state
            if (audioService != null && isPlayingThisPlaylist()) {
                // A Paused broadcast sent before binding was not received, so the blink is started
                // here.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this activity's list.
                if (serviceList == null || serviceList.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSameAs(serviceList)) {

                    // Use the service's list
                    playlist = serviceList;
                    // When both hold the same list, the activity adopts the service's object, so
                    // both share one current index and state.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is switched to the service's object too, so rows follow the
                    // service's cursor.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An explicit AutoPlayTrack from the launch intent wins over the default of
                // starting at track 0. Both flags are cleared so the autoplay happens at most once
                // per bind. As in refreshList, it plays only when the service is stopped, or paused
                // on another list.
                if (autoPlayTrack >= 0) {
                    // The autoplay check below runs even when the service kept a different list.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    autoPlayPending = false;

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; serviceBindRequested stays set until onStop, so
            // onStart does not bind again in between.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; not bound in this class
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94185_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /** Keeps the track progress up to date while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second while the service plays, on the seek bar if present or
            // else on the time view, and stops once playback stops.
            if (audioService != null) {

                if (seekBar != null) {

                    // -1 means no known position; the time then shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The progress is set to -1 as well; ProgressBar clamps values to its
                        // range, so the bar shows empty.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling only while playing makes pause and stop end the chain without
                    // explicit removal.
                    if (audioService.isPlaying()) {
                        // Update every 1000 ms
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the text is updated, and the next run is posted on
                    // the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Update every 1000 ms
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }

        }
    };

    // ------------------------------------------
    // Methods
    // ------------------------------------------

    /** True if the app may change system settings */
    private boolean canWriteSettings() {
        // API 23 and later gate system settings writes behind a user toggle; older versions allow
        // them by manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /** True unless the device has no phone */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no
        // phone.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** External storage */
    private static boolean isExternalStorageMounted() {
        // Only a mounted state counts; read-only or removed storage is refused.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Show progress on the refresh item, or once the item is available */
    private void showRefreshProgress() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu shows it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * The item's action view is collapsed if the item exists, and the pending request is always
     * cleared.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /** Update indicators and buttons state based on playlist for this activity and audio service state */
    void updateControls() {

        // Runs only when the service plays this list; otherwise controls keep what they show.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasTrack()) {

                // The title is set only when the cached view is null, such as after onStop or
                // playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // -1 means no known position, and the time shows 0:00.
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                // The updater is removed before posting so only one chain runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setCurrentTimeText("0:00");
            }

            // Buttons follow whether the service is actually playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Ask the playlist manager to save the playlist */
    private void savePlaylist() {
        // The playlist travels through the manager's static current playlist, not the intent.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94185.PlaylistManager.action.SAVE",
                null, this, Radio94185_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Give this list to manager before it is launched
        Radio94185_PlaylistManager.setCurrentPlaylist(playlist);

        // setCurrentPlaylist must run before startService so the manager reads this list when it
        // handles the SAVE action.
        startService(intent);
    }

    private void expandPlaylist() {

        // The application context keeps the intent independent of this activity's lifetime.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94185.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94185_PlaylistManager.class);

        // Unlike onCreate, no resource arrays are attached to the expander; the manager reads them
        // by the ids put in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94185/radio_playlist_462573_504518_94185";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.ownerClassName = this.getClass().getName();
        Radio94185_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94185_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94185_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94185_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94185_track_types);

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save after expanding, so PLAYLIST_EXPANDED needs no separate save.
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status; either
        // hides the spinner shown next.
        startService(intent);

        // Show progress in ActionBar
        showRefreshProgress();
    }

    /**
     * The adapter is created once and afterwards only given the new list, so row views are reused.
     */
    private void refreshList() {

        // Set the adapter if not already done
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94185));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is restored every time the list is refreshed.
        restoreListPosition();

        // Autoplay needs both a list and a bound service; otherwise its flags stay set for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playlistChanged;
            if (autoPlayTrack >= 0) {
                playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so this plays when the service is stopped, or when it is
                // paused on a list that does not match this one. The flag is named playlistChanged
                // but holds the isSameAs() result.
                if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is consumed once, whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                playlistChanged = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistChanged) {
                    playTrack(0);
                }
            } else return;
            // Reached after either autoplay branch, so autoplay is attempted once.
            autoPlayPending = false;
        }
    }

    /** Preferences shared by the audio activities */
    private SharedPreferences getPrefs() {
        // A private preferences file named for the audio activities, holding PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Shuffle mode to use for the playlist */
    private Playlist.ShuffleMode getPlaylistMode() {

        // Order: saved preference, then the activity's list, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws if the stored name is no longer a ShuffleMode constant.
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** Restore list position */
    private void restoreListPosition() {
        // Uses this activity's own preferences file, separate from getPrefs; 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(firstItem);
        }
    }

    /** Save list position */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, e.g. an empty list, is stored as
            // 0.
            int firstItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION)
                firstItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    // Player state and current track are saved with the position; playerState must
                    // be non-null for name().
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Called for every state but Paused: the current time stops blinking and stays visible */
    private void stopBlink() {
        // The time view is shown again only once it has been found.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Called while Paused: the current time blinks */
    private void startBlink() {
        // Blinking runs until stopBlink is called.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /** True if the audio service plays this activity's playlist */
    private boolean isPlayingThisPlaylist() {
        // False whenever the service is unbound, there is no list, or the service holds a
        // different list.
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }


    // ------------------------------------------
    // Inner classes
    // ------------------------------------------

    /** Brings the cache states of the playlist items in line with the files and the player */
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be assigned before execute, since doInBackground dereferences it at once.
         */
        Radio94185 activity;

        /**
         * Runs on a background thread, reading the activity's playlist and services directly.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Caching and auto-download settings are read once per run.
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                // With a bound player, play states are reconciled too; without one, only
                // downloaded flags are.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, current is AudioItem.empty(), and the play-state
                    // branch below is skipped anyway.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early if the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Only items the cache service knows are reconciled.
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item whose file is gone, or with caching off, loses
                                // its flag; an unflagged DOWNLOADED item gets the flag if its file
                                // exists, and otherwise returns to NONE.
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
                                // Queued items start downloading when auto-download is on and the
                                // track is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    // Items marked playing or streaming that are not the current
                                    // track of this list are set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this list gets STREAMING, PLAYING or PAUSED from
                            // the service.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped player leaves the current item's cache state
                                    // unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the flag and DOWNLOADED rules apply.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item with its file present is left alone.
                                if (cacheItem.flagged) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged items that are not DOWNLOADED are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any item that reached here changed its flag or state.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether to redraw.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are rebound only if the run changed something and was not cancelled.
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
