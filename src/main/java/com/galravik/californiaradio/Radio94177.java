/*
 * Shows one station's playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback by sending action intents to AudioService while also binding to it through
 * playerConnection. The playlist is either built straight from resource arrays in onCreate or
 * requested from Radio94177_PlaylistManager, whose answers arrive as local broadcasts in
 * PlaylistManagerReceiver and replace the playlist field. Playback changes come back through
 * AudioServiceReceiver, which updates the title, time and buttons. Context menu actions cover
 * track info lookups, setting a track as a system sound behind a two-stage permission flow,
 * sharing and cache operations. onStart binds and registers receivers, and onStop saves, unbinds
 * and unregisters them.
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * item-click and context-menu listener, so refreshList passes this three times when it creates the
 * PlaylistAdapter.
 */
public class Radio94177 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * One checker is shared by every instance of the activity; isParentReachable asks it about
     * this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * The same file name goes with every load, expand and save request to the playlist manager, so
     * all three act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio94177_playlist.json";
    /**
     * When the cache service connects, this file's entries are merged into the active cache file
     * and the file is deleted.
     */
    private static final String NETWORK_CACHE_FILENAME = "Radio94177_cache.dat";
    /**
     * Set as the expander path both when the playlist is built from resources in onCreate and when
     * expandPlaylist rebuilds it.
     */
    private static final String PLAYLIST_CACHE_KEY = "Radio94177/radio_playlist_462573_504518_94177";
    /**
     * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms, the largest age of a stored playlist that
     * loadPlaylist asks for in the normal case.
     */
    private static final long PLAYLIST_MAX_AGE_MS = 86400000L;
    /**
     * Request code for the system write-settings screen; it differs from the group values 1 to 3
     * that serve as runtime-permission request codes, so onActivityResult and
     * onRequestPermissionsResult never confuse the two flows.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key renamed in only
     * one of the two places makes that value come back empty after recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    /**
     * This key holds trackInfoYear, both when saving and when restoring.
     */
    private static final String KEY_TRACK_INFO_GENRE = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Passed as the order argument of menu.add for every context menu entry.
     */
    private static final int NO_CONTEXTMENU_GROUPING = 0;
    /**
     * Group ids of context menu entries; onContextItemSelected switches on them while the item id
     * carries the list position. Values 1 to 3 are also stored in pendingRequestType and sent as
     * the runtime-permission request code.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Cache groups handled by onContextItemSelected; like the other groups, their menu item id is
     * the list position of the track.
     */
    private static final int GROUP_CACHE_ADD = 11;
    private static final int GROUP_CACHE_ADD_ONLY = 12;
    private static final int GROUP_CACHE_ADD_PLAY = 13;
    private static final int GROUP_CACHE_ADD_AND_PLAY = 14;
    private static final int GROUP_CACHE_ADD_AND_PLAY_ALL = 15;
    private static final int GROUP_CACHE_ADD_AND_PAUSE = 16;
    private static final int GROUP_CACHE_ADD_AND_STOP = 17;
    private static final int GROUP_CACHE_ADD_AND_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills or
     * starts it each time it is shown.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Stays -1 until onCreate replaces it with the default station index; share actions fall back
     * to this station's name when no track text is known.
     */
    int stationId = -1;
    private boolean configChanging;
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both are
     * the same playlist, and by the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Together with pendingTrackIndex this carries a set-sound request across dialogs, the
     * settings screen and permission callbacks; -1 in either means nothing is pending, and every
     * outcome resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showMessage and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyAccentColor, which onCreate calls, so this start value only lasts until
     * the activity is created.
     */
    private int accentColor = -536870913;
    private int tintedColor = -536870913;
    private ImageButton playButton, pauseButton, stopButton;
    private TextView trackTitleView, currentTimeView;
    private SeekBar seekBar;
    /**
     * True between onServiceConnected and onStop's unbind; several paths decide between
     * bindService and updatePlayerUi by it.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not start a second bind while the first is
     * still connecting; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context menu entries are added and are checked again when an entry
     * is chosen; with the values set here only share is offered among the sound and share entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOnMenu = true;

    /**
     * Set when cacheConnection connects; while null, cache actions fall back to sending intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi audioCacheApi;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed by
     * whichever of onServiceConnected or refreshList first has both a playlist and a connected
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 to
     * start once playlist and service are both ready.
     */
    private boolean autoPlayPending;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved so the dialog
     * contents survive recreation.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; it is saved in the bundle while set, so a lookup
     * interrupted by recreation makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item uri in isNewHtml; volatile so a write from another thread is seen by
     * the main thread's check.
     */
    volatile String lastBadHtml;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved only while the dialog is showing and
     * applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private boolean blinkVisible = false;
    /**
     * The refresh menu item, or null before the menu exists or when needRefreshAction removed it.
     */
    private MenuItem refreshItem;
    /**
     * needRefreshAction keeps the refresh entry in the menu; progressWhenReady records a
     * showRefreshAction call made before the menu existed; playlistExpandable selects the manager
     * path for loading and saving.
     */
    private boolean needRefreshAction, playlistExpandable, progressWhenReady;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;

    /**
     * All three receivers are registered through this manager, so they only receive broadcasts
     * sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created during construction on the main thread, so runnables posted to it from lookup
     * helpers run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;

    private int toolbarSwatch;

    /**
     * Links the activity to AudioService. On connect it reconciles the two playlists and performs
     * any pending auto-play, so auto-play cannot happen before the service is available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; get() may return null, and the
            // code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons from the service before the playlists are
            // reconciled.
            updatePlayerUi();
            if (audioService != null) {
                // A connection while the service is paused on this playlist restarts the blinking
                // of the current time that a Paused broadcast would otherwise have started.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // With no playlist in the service, it gets this one without auto start. If the service
            // already holds the same playlist, the activity adopts the service's instance and
            // points the adapter at it, so both sides share one current index and player state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // A different playlist in the service is left untouched here.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play is allowed when the service is stopped, or paused on another playlist;
                // for example, a service paused on this same playlist gives false, so its paused
                // track is not replaced.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                // A track from the intent wins over the plain auto-play request. Both are cleared
                // whether or not playback started, so a later refreshList does not try again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Gives the activity direct access to AudioCacheService and moves entries from the network
     * cache file into the active cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            // Runs after the active file is set, so the merge is issued against the file just made
            // active.
            audioCacheService.mergeAndDelete(Radio94177.NETWORK_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Both cache handles are dropped on disconnect; later cache actions then use the
            // intent fallbacks, which test audioCacheService, not audioCacheApi.
            audioCacheApi = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view if the flag is set and hides it otherwise, then flips the
            // flag, so the time alternates between visible and hidden. Playing, Preparing and
            // Stopped stop the timer and force the view visible.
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

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Nothing happens without a service, and the runnable is then not reposted.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar gets -1 and the text
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself every 1000 ms only while the service reports
                    // playing, so the loop ends on its own after a pause or stop; onStop also
                    // removes it from both views it can be posted on.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio94177.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the loop is posted on the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio94177.this.progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Builds the share text for an item as "title (album, artist, year) uri" and wraps it in
     * R.string.listening_to. For title "Song", empty album, artist "Band" and year "1999" the
     * inner text is "Song (Band, 1999)". An item without a title uses its uri alone, and a null
     * item gives the wrapper with empty text.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String nowPlayingText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String genre = currentItem.year;

                // A part counts as present only when it is non-null and non-empty.
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);

                // The bracket is added only when at least one part exists, and the parts are
                // joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasGenre) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }

                // Inside this branch the title is never empty, so the uri is always joined with a
                // space.
                if (currentItem.hasShareableUri()) {
                    String url;
                    if (title.length() > 0) {
                        url = " ";
                    } else {
                        url = "";
                    }
                    title += url + currentItem.uri;
                }
                nowPlayingText = title;

            } else {

                // The uri fallback is used whether or not hasShareableUri is true.
                String fileName = currentItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request before anything else, because the permission result comes back later in
     * onRequestPermissionsResult, which reads pendingTrackIndex. With storage permission missing
     * it asks for it, showing an explanation first when the platform says one is due; the request
     * code is the group type. With permission already granted it sets the sound at once.
     */
    private void setAsSoundWithPermission(int type, int index) {

        pendingRequestType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then request it if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK asks for the permission with the stored type as request code; Cancel,
                        // or any other button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio94177.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the explanation without a button also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            }

            // The result arrives in onRequestPermissionsResult with the request type as request code.

        } else {

            // Permission has already been granted, carry on
            switch (type) {
                // Only the three sound groups map to a ringtone type; any other type does nothing
                // but still clears the pending request.
                case GROUP_SET_RINGTONE: {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case GROUP_SET_NOTIFICATION: {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case GROUP_SET_ALARM: {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // We aren't waiting on permission any more.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, accepting a copy no
     * older than the given age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources. onCreate passes 0 when a track
     * info dialog was showing.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94177.PlaylistManager.action.LOAD",
                null, this, Radio94177_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Ends a track info lookup and shows the result. The task and pending item are cleared at
     * once, so a save from now on no longer records a lookup in progress; the dialog work is
     * posted to the handler so it runs on the UI thread even when the caller is not.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posting also lets the progress dialog be removed before the info dialog is shown.
            handler.post(new Runnable() {
                public void run() {

                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast;
                    // The empty result is compared by reference with ShoutcastInfo.empty(), so
                    // only that shared instance or null counts as having no stream data.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A song title is put under the item title after a blank line; for item
                        // "Station" and song "Track A" the title is "Station", two line
                        // separators, then "Track A".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title +
                                    newline + newline +
                                    result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Status text is online for any non-zero status, and each statistic takes
                        // its own line in the order status, listeners, peak, max, bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Album, artist and year are always set to empty here, so their sections stay
                    // hidden and only the title, stream data and item description can show.
                    String album = "";
                    String artist = "";
                    String year = "";
                    String description = item.description;

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = description;
                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track info helpers after the progress dialog is removed. The lookup is over,
     * so a later save does not store a finished request.
     */
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Called by the track info helpers once the fields are set, so the dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the track info helpers before the info dialog is shown; stores the list position
     * and player state, as onPause does.
     */
    void saveUserPreferences() {
        saveListPosition();
    }

    /**
     * Applies the mode to the activity's playlist and the service's playlist, which may be the
     * same object, then stores its name so getShuffleMode returns it for every later playlist. A
     * null or empty toast text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Remember this setting, it will be our default for all future playlists.
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and read back with valueOf, so renaming a ShuffleMode
                // constant makes older stored values throw when read.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the shuffle indicator button shows a message.
        if (toast != null && toast.length() > 0) {
            showMessage(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service gets the mode through its setter and the
     * stored key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember this setting, it will be our default for all future playlists.
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showMessage(toast);
        }
    }

    /**
     * The same click listener serves both OK and Cancel, so it has to switch on the button id; a
     * dismissal by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and while the service holds
     * this playlist, play in every other case. Both buttons are looked up on first use.
     */
    private void setPlayPauseButtons(boolean isPlaying) {
        // A playing service on a different playlist shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a connected cache service or for a null or empty name; otherwise it checks for
     * the file at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml; while lastBadHtml is null every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewHtml(String url) {
        return  url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants this package
     * the right to modify system settings. The screen's result arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS, which continues with the storage permission step if the right was
     * granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {

        pendingRequestType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // OK opens the settings screen; Cancel and other buttons drop the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        Radio94177.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is done without a service or a new playlist. If the service has no playlist it
        // simply gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Reconciliation happens only when the service's playlist no longer matches the
                // activity's old playlist; a service playing an unrelated playlist returns early
                // and keeps its own.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Positions may have changed, so look the service's current track up in the new playlist.
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePosition = newPlaylist.indexOf(currentItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The new playlist takes over the service's player state so the list rows show the
                // real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The new playlist is handed over even when the service had no playlist or when
            // positions were not reconciled.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio94177.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the transport buttons and text views. -1 means derive the color from the toolbar
     * theme overlay's primary color; if the theme attribute does not resolve, the previous
     * accentColor is kept. tintedColor starts as the accent and becomes the overlay's accent color
     * when the overlay exists.
     */
    private void applyAccentColor(int accentColor) {
        if (accentColor == -1) {
            int overlayTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (overlayTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, overlayTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        tintedColor = this.accentColor;
        int overlayTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (overlayTheme != 0) {
            tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, overlayTheme), this.accentColor);
        }

        // The icons use SRC_IN, so only their shape is kept and filled with the accent color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks run in this order: external storage mounted, playlist present, index valid with an
     * item, item not a live stream, and for ringtones a phone present. Each failure shows a long
     * toast; success starts SetRingtoneService with the item, the playlist folder and the sound
     * type, and its broadcasts go to SetRingtoneReceiver.
     */
    private void setSound(int index, int type) {
        if (Radio94177.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if ( ! isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use; without it the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes the playlist current at this index, hands the playlist to the service and sends it a
     * play action with the index. The adapter is asked for the item, so adapter positions must
     * equal playlist indexes. Without a connected service only the playlist index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playTrack = null;
        if (adapter != null) {
            playTrack = (AudioItem) adapter.getItem(index);
        }
        if (playTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);

            startService(intent);

            // updatePlayerUi only sets the title when this view field is null, so clearing it
            // forces the title to be read again from the service.
            trackTitleView = null;

            // An unbound activity binds with the play intent; once connected, onServiceConnected
            // updates the UI.
            if ( ! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the title can be saved and restored.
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
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other type; the callers here pass only the ringtone, notification and alarm types.
     */
    private String getSoundName(int type) {
        int which;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                which = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                which = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                which = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(which);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A playlist shell
     * with path, source, shuffle and repeat mode is registered with the manager first, then the
     * EXPAND request names the arrays to read and asks for the result to be saved; the new list
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94177.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94177_PlaylistManager.class);
        // The shuffle mode comes from stored preferences first and the repeat mode always starts
        // OFF.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_CACHE_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94177_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94177_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94177_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94177_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94177_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh progress, or defers it until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        showRefreshAction();
    }

    /**
     * Shows the current playlist and performs pending auto-play. Without a RecyclerView it does
     * nothing. The first call creates the adapter; later calls hand it the new playlist. The saved
     * scroll position is applied on every call.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio94177));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Auto-play follows the same rule as onServiceConnected: play when the service is stopped
        // or paused on another playlist. It runs only when both a playlist and a service exist.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A track index from the intent is tried first and then cleared, and autoPlayPending
            // is also cleared below.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending the method returns before touching autoPlayPending.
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

    /**
     * A named preferences file shared by every activity that opens the same name, unlike
     * getPreferences, which keys its file by activity class.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: stored preference, then the activity's playlist, then
     * the service, then SEQUENTIAL. For example, with nothing stored and no playlist or service
     * the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            String storedMode = preferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }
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

    /**
     * Scrolls to the stored first visible row, 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in this activity's own preferences. Nothing is stored while the layout
     * manager is null.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list, is stored as 0 so restoreListPosition
            // gets a valid start.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only while a service is connected and holds the same playlist as the activity; most
     * playback UI updates and every AudioServiceReceiver broadcast are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    // Public interface support methods

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Only valid positions get a menu. Each entry's group id names the action and its item id
        // is the position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists; without one the header falls
                // back to a generic title.
                menu.add(GROUP_TRACK_INFO, position, NO_CONTEXTMENU_GROUPING, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone, matching the check setSound
            // makes later.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(GROUP_SET_RINGTONE, position, NO_CONTEXTMENU_GROUPING, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_NOTIFICATION, position, NO_CONTEXTMENU_GROUPING, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_ALARM, position, NO_CONTEXTMENU_GROUPING, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE, position, NO_CONTEXTMENU_GROUPING, R.string.audio_context_menu_share);
            }

        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here. If the right is now granted and a
        // request is pending, the flow continues with the storage permission step; otherwise the
        // request is dropped. The result is always passed on to the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the playlist to the service and asks it to play the playlist's current
            // index, or index 0 without a playlist; nothing happens without a service.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                return;

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return;

            } else if (id == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist;
                // otherwise the local playlist moves and the list is redrawn, so the selection
                // changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);


                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;

            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getShuffleMode, so a stored preference decides the current
                // state even when the playlist holds another mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    repeatMode = playlist.repeatMode;
                }

                // Each press moves one step around OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for
                // example, from ONE_TRACK the next mode is ALL_TRACKS.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

                return;
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the list position set in onCreateItemContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();

        if (position == -1) {    // Group header
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case GROUP_SET_RINGTONE: {
                // Each sound entry is checked against its allowed flag again, then needs the right
                // to write system settings before the storage permission step; without that right
                // the settings request runs first and resumes this flow on return.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {

                        setAsSoundWithPermission(GROUP_SET_RINGTONE, position);

                    } else {
                        requestWriteSettingsPermission(GROUP_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_SET_NOTIFICATION: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(GROUP_SET_NOTIFICATION, position);

                    } else {
                        requestWriteSettingsPermission(GROUP_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUP_SET_ALARM: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(GROUP_SET_ALARM, position);

                    } else {
                        requestWriteSettingsPermission(GROUP_SET_ALARM, position);
                    }
                }
                break;
            }

            case GROUP_SHARE: {
                if (shareAllowed) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            // The share text describes the chosen row, not necessarily the track
                            // that is playing.
                            String text = getNowPlayingText(currentItem);

                            if (text.length() == 0) {
                                // An empty text falls back to naming the station.
                                text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            case GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // The item is stored first because preparing the progress dialog reads it
                        // to start the lookup.
                        pendingTrackInfoItem = currentItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case GROUP_CACHE_ADD: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are queued.
                    if (currentItem != null && currentItem.isDownloadable() && ! currentItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so two intents that are otherwise equal are not merged into one
                        // PendingIntent by the platform.
                        int requestCode = RequestCodes.next();
                        Playlist queuePlaylist = playlist;
                        String queueText = currentItem.title;

                        Intent intent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                null, Radio94177.this, AudioService.class);
                        intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (queuePlaylist != null) {
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", queuePlaylist.id);
                        }
                        intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94177_PlaylistManager.getPrefix());
                        if (queueText != null && ! queueText.isEmpty()) {
                            intent.putExtra("com.galravik.californiaradio.extra.TITLE", queueText);
                        }
                        // The play intent carries a PendingIntent that reloads the stored
                        // playlist, along with the playlist id, manager prefix and title for that
                        // use.
                        Intent loadIntent = Radio94177_PlaylistManager.createLoadIntent(Radio94177.this, PLAYLIST_FILENAME);
                        intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio94177.this,
                                        RequestCodes.next(), loadIntent, 0));
                        // The play intent is wrapped so the cache service can send it after the
                        // download; no PendingIntent means a long error toast instead.
                        PendingIntent pendingIntent = PendingIntent.getService(Radio94177.this,
                                requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to
                            // AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(currentItem.uri, false, true, pendingIntent);

                            } else {
                                Intent queueItemIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, Radio94177.this.getApplicationContext(), AudioCacheService.class);
                                queueItemIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", currentItem.uri);
                                queueItemIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                queueItemIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(queueItemIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            case GROUP_CACHE_ADD_ONLY : {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && ! currentItem.type.isLiveStream()) {
                        // Same as the previous group but without any play intent, and with
                        // AUTOPLAY false on the intent fallback.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(currentItem.uri);
                        }
                    }
                }
                break;
            }

            case GROUP_CACHE_ADD_PLAY: {
                // This group cancels the item's download and needs a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            }

            case GROUP_CACHE_ADD_AND_PLAY:
            // Both groups start the chosen track through playTrack.
            case GROUP_CACHE_ADD_AND_PLAY_ALL: {
                // Start playing this item.

                playTrack(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_CACHE_ADD_AND_PAUSE : {
                // Pause and stop act only when the row is the current item of the playlist the
                // service is playing.
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_CACHE_ADD_AND_STOP : {
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case GROUP_CACHE_ADD_AND_RESET : {
                boolean changed = false;
                // Resetting the current track restarts playback in the service and clears its
                // stored progress; any other track only has its stored progress set to 0, which
                // needs the cache service. The list is redrawn only when something changed.
                if (audioService != null &&
                        playlist != null) {

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
                        changed = true;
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

            case GROUP_CACHE_DELETE : {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // Deletion uses the bound cache service, or a DELETE intent when it is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(currentItem.uri);
                        }

                    }
                }

                break;
            }

            default:
                // Unknown groups go to the base class, while every handled group returns true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view before any findViewById below.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94177_activity_title);

        // The music controls stub is inflated with the radio control layout before the buttons are
        // looked up.
        int actualResourceId = R.layout.radio_controls;

        // Find the stub in the current layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Change the inflated layout before inflating it.
            stub.setLayoutResource(actualResourceId);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are wired once here; play, pause and stop are the only controls given this
        // listener in this method.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Now, find the RecyclerView in the new layout and set it up,

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, or this line throws. Fixed size lets the list
        // skip relayout of itself when row contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager (layoutManager);

        // Keeps any value set before onCreate and otherwise uses the default station.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean showingInfo;

        // Restores the info dialog texts, title text and menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            showingInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A lookup that was still running when the state was saved counts as a showing dialog,
            // which makes the playlist load below use age 0.
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_GENRE);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

            // The restored title is shown at once, before any service connection.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is requested only for a fresh launch not from a notification; a recreation or
        // a notification tap leaves the current playback alone.
        autoPlayPending = savedInstanceState == null && ! fromNotification;


        // ============= Begin Using the Playlist Manager =====================================================
        if (! Radio94177_PlaylistManager.isLoadingOrExpanding(this)) {

            // With the manager idle, the resources decide the path: a playlist that cannot be
            // expanded is built directly here, otherwise the stored playlist is loaded through the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94177_track_types, R.array.Radio94177_track_files);
            if (! playlistExpandable) {
                // Not expandable: build the playlist directly from the XML resources.

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_CACHE_KEY;
                expander = expander.withResources(this, R.array.Radio94177_track_files, R.array.Radio94177_track_titles,
                            R.array.Radio94177_track_descriptions, R.array.Radio94177_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // Building directly makes the list available before onCreate returns; refreshList
                // then waits for the service for any auto-play.
                playlist = expander.build();
                refreshList();

            } else {
                needRefreshAction = true;
                // Age 0 when a track info dialog was showing or being fetched, otherwise
                // PLAYLIST_MAX_AGE_MS.
                loadPlaylist(showingTrackInfo || showingInfo ?
                        0L : PLAYLIST_MAX_AGE_MS);

            }

        } else {

            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes whether the refresh entry is needed, since a recreation restored it
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94177_track_types,
                        R.array.Radio94177_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh progress, deferred until the menu exists.
            if (Radio94177_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Set the rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the accent color come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyAccentColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it each time the
                // dialog is shown and onSaveInstanceState reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // OK and cancel both end the showing state, so a later save does not
                        // restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case DIALOG_PROGRESS: {
                // The indeterminate progress dialog is shown while the lookup started in
                // onPrepareDialog runs.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops a running lookup, clears its state and removes the
                        // dialog so the next request builds a fresh one; with no task running only
                        // the dialog closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned to the action bar with its icon or removed.
        if (shareOnMenu) {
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

        // The refresh entry stays only when needed; a showRefreshAction call made before the menu
        // existed is replayed now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }

        } else {
            // Clearing refreshItem makes later showRefreshAction calls defer instead of touching a
            // removed item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and references are dropped before the base class tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // This entry only shows a message.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Refresh saves the scroll position first so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";

                // The service's text is used only while it has a track and its text is not the
                // no-track string; a shareable uri of its current item is then added, separated by
                // a space when text exists.
                if (audioService != null && audioService.hasTrack()) {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            (! nowPlayingText.equals(getString(R.string.no_track)) ) ) {

                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0 ) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described instead.
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // Nothing is known about the track, so share the station name instead.
                    text = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The shuffle and the repeat entries without a playlist leave handled false, so the
            // base class also sees them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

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
            }

        // Unhandled items go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Runs on every pause, so the scroll position and player state are stored even when the
        // activity is later destroyed.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called each time a managed dialog is shown. The info dialog is filled from the trackInfo
        // fields, and the progress dialog starts the lookup for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // A missing or empty title shows a placeholder instead of a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }

                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the artist, album, year, stream and description sections shows its
                    // heading, rule and text together only when its text is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.album_heading);
                    dividerLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.year_heading);
                    dividerLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(R.id.description_heading);
                    dividerLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (dividerLine != null) dividerLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is applied in a posted runnable, after the new text has
                            // been laid out, and only when a description exists.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (dividerLine != null) dividerLine.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the metadata lookup for the item chosen from the context menu. Live streams
            // use StreamInfoTask, unless their url matches lastBadHtml. Assets use
            // AssetInfoTask on the asset file, and everything else uses RemoteInfoTask. A
            // null result shows the dialog with the title only.
            case DIALOG_PROGRESS: {
                // Without a pending item an error task is posted instead.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A live stream whose url equals lastBadHtml skips the network lookup and
                        // shows the dialog with the title only.
                        boolean testable = isNewHtml(item.uri);
                        if (testable) {

                            // The task is stored before it runs so cancelling the progress dialog
                            // or destroying the activity can stop it.
                            pendingTrackInfoItem = item;
                            StreamInfoTask newTrackInfoTask = new StreamInfoTask(new Radio94177_ShoutcastInfoListener(this, item));
                            this.trackInfoTask = newTrackInfoTask;
                            newTrackInfoTask.execute(item.uri);

                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {

                        pendingTrackInfoItem = item;
                        TrackInfoListener newTaskCompletedListener = new Radio94177_TrackInfoLoadedListener(this, item);
                        // Assets are read from a file descriptor into the app's packaged assets;
                        // any other non-stream item is fetched by uri.
                        boolean isAsset = item.isAsset();
                        if (isAsset) {
                            AssetInfoTask newTrackInfoTask = new AssetInfoTask(newTaskCompletedListener);
                            trackInfoTask = newTrackInfoTask;
                            try {
                                String fileName = item.uri;
                                String supportedFolder = playlist != null ? playlist.folder : null;
                                String assetFileName;
                                // The asset path is the playlist's folder joined to the item
                                // uri. For example, folder "audio" and "a.mp3" give "audio/a.mp3".
                                // A null or empty folder gives "a.mp3".
                                if (supportedFolder == null || "".equals(supportedFolder)) {
                                    assetFileName = fileName;
                                } else {
                                    assetFileName = supportedFolder + "/" + fileName;
                                }
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed; the lookup state is then cleared and the dialog
                                // shown without fetched data.
                                AssetFileDescriptor fileDesc = getAssets().openFd(assetFileName);
                                newTrackInfoTask.execute(fileDesc);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    // The fallback is posted, so it runs after this callback
                                    // returns.
                                    handler.post(new Radio94177_ShowTrackInfoTask(this, item));
                                }
                            }

                        } else {
                            RemoteInfoTask newTrackInfoTask = new RemoteInfoTask(newTaskCompletedListener);
                            trackInfoTask = newTrackInfoTask;
                            newTrackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio94177_TrackInfoErrorTask(this));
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the group type stored by setAsSoundWithPermission. A grant sets the
        // sound for pendingTrackIndex; an empty result array from a cancelled request does
        // nothing.
        switch (requestCode) {
            case GROUP_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case GROUP_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case GROUP_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                // Other request codes go to the base class, and the pending request below is still
                // cleared for them.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // We aren't waiting on permission any more.

        pendingRequestType = -1;
        // The pending request ends after any result.
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists from the manager are refreshed on restart: an expanded one is expanded
        // again, a saved one is reloaded with the normal age limit.
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio94177_PlaylistManager.getStatus(Radio94177.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The base class saves first, and its managed dialogs are saved with it.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while set, so a finished lookup restores as null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll is read from the live view only while the dialog is showing; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoContentView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoContentView != null) {
                trackInfoScrollY = trackInfoContentView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_GENRE, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action binds without playing; the flags stop a second bind while one is
        // connected or still connecting.
        if ( ! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galravik.californiaradio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is held, and onStop unregisters and clears each
        // one, so there is at most one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }


        }

        // This does nothing while audioService is still null, as on the first start before the
        // connection callback.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Reverses onStart: saves the playlist, cancels cache sync, unbinds, unregisters receivers
        // and stops the progress loop.
        super.onStop();

        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && ! Radio94177_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Removes the progress runnable from both views it may be posted on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so the next updatePlayerUi sets the title again.
        trackTitleView = null;
        seekBar = null;
        // Also clears any deferred progress request.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout musicControlsView;
        // A swatch of -1 leaves the controls' background unchanged; the text color is passed on,
        // and -1 there makes applyAccentColor derive the color from the theme.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarSwatch);
            }
        }
        applyAccentColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M the right to write system settings needs no runtime grant, so it counts
        // as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }


    private boolean isPhoneAvailable () {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only the fully mounted state counts; read-only or removed storage returns false.
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    // Private local support methods

    private void showRefreshAction() {
        // With the menu built, the refresh item's action view is expanded now; otherwise the
        // request is stored in progressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Updates the player area only when the service holds this playlist; otherwise the title,
        // time and buttons are left as they are.
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {

                if (audioService.hasTrack()) {
                    // The title is read from the service only when the view field is null, which
                    // callers arrange by clearing trackTitleView.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before posting keeps a single progress loop running however
                        // often this is called.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // The buttons follow the service's playing state.
                setPlayPauseButtons(audioService.isPlaying());

            }
        }
    }

    private void savePlaylistState() {

        // Registers the playlist with the manager and sends a SAVE request for PLAYLIST_FILENAME;
        // the playlist is set before the intent is sent.
        Intent intent = new Intent("com.galravik.californiaradio.Radio94177.PlaylistManager.action.SAVE",
                null, this, Radio94177_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio94177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }



    // -----------------------------------------------------------------------------------------------------------------------
    /*
     * Private classes
     * Includes Broadcast Receivers and AsyncTask subclasses.
     */

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService. Every broadcast is ignored while the
         * service plays a different playlist, so another station's events do not change this
         * screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( ! Radio94177.this.isPlayingCurrentPlaylist() ) {
                return;
            }

            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            Radio94177.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button, stops blinking with the time visible,
                        // and resets the bar and time to the start.
                        setPlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Playing refreshes the UI, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blinking time.
                    case Paused:
                        setPlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped resets bar, time and buttons, and blanks the title unless it already
                    // shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) Radio94177.this.findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            Radio94177.this.setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so row state indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;

            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when missing.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Radio94177.this.setCurrentTimeText(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    Radio94177.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;

            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newNowPlayingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a text arriving while the service is
                // stopped blanks the title unless it already shows the no-track text.
                if (newNowPlayingText == null || newNowPlayingText.length() == 0) {
                    newNowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
                    newNowPlayingText = "";
                }
                Radio94177.this.setTrackTitle(newNowPlayingText);
                return;

            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a null message is ignored.
                String message = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (message != null) {
                    Radio94177.this.setTrackTitle(message);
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

            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the current
     * one and is synced to the service, a failed load starts an expansion, and an ERROR_EXPANDING
     * status stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; a service with no playlist also counts.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager's current playlist carries the result; a null one leaves everything
                // unchanged.
                Playlist theNewPlaylist = Radio94177_PlaylistManager.getCurrentPlaylist();
                if (theNewPlaylist != null) {

                    playlist = theNewPlaylist;
                    // Repeat always restarts OFF while shuffle comes from stored preferences.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing happens before refreshList so any auto-play there sees the service's
                    // updated playlist.
                    syncServicePlaylist(playlist);
                    refreshList();

                    // A loaded playlist is saved again right away through the manager.
                    savePlaylistState();

                    // When the service was on the old playlist, or had none, it is pointed at the
                    // new one.
                    if (isPlaying) {
                        // Put the new playlist in its current state.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After a load the UI is refreshed and a paused service restarts the blinking
                    // time.
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist within the age limit means rebuilding it from resources.
                expandPlaylist();

            } else if ("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case but without saving or refreshing the player UI; the
                // refresh progress ends either way.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist theNewPlaylist = Radio94177_PlaylistManager.getCurrentPlaylist();
                if (theNewPlaylist != null) {

                    playlist = theNewPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isPlaying) {
                        // Put the new playlist in its current state.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galravik.californiaradio.Radio94177.PlaylistManager.broadcast.ERROR".equals(action)) {

                // A missing status is ignored.
                String statusString = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise. Only ERROR_EXPANDING has an effect, which is stopping the refresh
                    // progress.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed, so onPostExecute redraws the list only then. Cancellation is
     * checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field and method of the activity is reached through this reference.
         */
        Radio94177 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing is done without both a playlist and a cache service, and the result is then
            // false.
            Playlist currentPlaylist = radio.playlist;
            boolean modified = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {

                // Cached files are treated as present only when caching is enabled and the file
                // exists.
                boolean verifyCachedFiles = CachePreferences.isCachingEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // Without the service's playlist, AudioItem.empty() stands in for the current
                    // item, so no row counts as current.
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    modified = false;
                    // Items whose uri is unknown to the cache service skip the cache checks but
                    // can still get their play state below.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A flagged entry keeps its flag only while caching is enabled and
                                // its file exists; a downloaded unflagged entry is flagged when
                                // its file exists and reset to NONE when it does not.
                                if (cacheItem.flagged) {
                                    // Forget downloads whose files are gone (or that can't be verified).
                                    if (!(verifyCachedFiles && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (verifyCachedFiles && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // With automatic downloads on, queued downloadable non-stream
                                // items start downloading; a playing or streaming entry that is
                                // not the current item is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other service state leaves
                            // it unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(url, playState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and downloaded-file checks run.
                    int size = radio.playlist.size();
                    modified = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A flagged entry whose file is verified is skipped unchanged;
                                // otherwise it loses its flag.
                                if (cacheItem.flagged) {
                                    if (verifyCachedFiles && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged entries not in the DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyCachedFiles && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a flag or state was written, so modified
                                // marks a real change.
                                modified = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a boolean, which arrives here boxed.
            Boolean modified = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if ( ! isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
