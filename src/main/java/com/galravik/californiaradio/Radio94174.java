/*
 * Runs one radio station screen. It shows the station's playlist in a RecyclerView, drives
 * playback through a bound AudioService, and hands playlist loading, expanding and saving to the
 * Radio94174_PlaylistManager service, whose results come back as local broadcasts. The playlist
 * field is the shared state: the manager's broadcasts replace it, the service connection and
 * syncPlaylistToService either push it to the service or adopt the service's copy, and
 * isPlaybackActive gates playback UI updates on the service still holding a list that isSameAs it.
 * Binding and receiver registration are done in onStart and undone in onStop, so the receivers
 * only hear broadcasts between those two calls. Row context menus lead through a permission chain
 * (the write-settings screen, then the storage permission) before SetRingtoneService is started,
 * and track details are shown through two managed dialogs whose state survives recreation in the
 * saved Bundle.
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
 * The activity is its own listener for the transport buttons, for row taps and for row context
 * menus, so onClick, onItemClick and onCreateItemContextMenu all read and change the same fields.
 */
public class Radio94174 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Each REQUEST_CONTEXT_ value plays three roles: the menu group id added in
     * onCreateItemContextMenu, the key of the switch in onContextItemSelected, and the request
     * code passed to requestPermissions and matched again in onRequestPermissionsResult. The
     * values must therefore stay distinct from one another.
     */
    private static final int REQUEST_CONTEXT_SET_RINGTONE = 1;
    private static final int REQUEST_CONTEXT_SET_NOTIFICATION = 2;
    private static final int REQUEST_CONTEXT_SET_ALARM = 3;
    private static final int REQUEST_CONTEXT_SHARE = 4;
    private static final int REQUEST_CONTEXT_TRACK_DETAILS = 6;

    /**
     * These group ids are decoded in onContextItemSelected, where the item id carries the playlist
     * row position.
     */
    private static final int REQUEST_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int REQUEST_CONTEXT_DOWNLOAD = 12;
    private static final int REQUEST_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int REQUEST_CONTEXT_PLAY_TRACK = 14;
    private static final int REQUEST_CONTEXT_STREAM_TRACK = 15;
    private static final int REQUEST_CONTEXT_PAUSE_TRACK = 16;
    private static final int REQUEST_CONTEXT_STOP_TRACK = 17;
    private static final int REQUEST_CONTEXT_RESET_TRACK = 18;
    private static final int REQUEST_CONTEXT_DELETE_DOWNLOAD = 19;

    /**
     * The media type is sent to SetRingtoneService as its RINGTONE_TYPE extra and mapped to a
     * label by getMediaTypeName, which throws for any value other than these three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the stored pending action.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * waiting dialog is removed with removeDialog so that each lookup gets a freshly built one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    /**
     * A single static checker shared by every instance of the screen; isParentReachable consults
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 means no station has been picked yet; onCreate replaces it with StationNames' default,
     * and the share paths use it as the fallback text when a track yields no description.
     */
    int stationIndex = -1;
    /**
     * The last text passed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as StatusText and the Stopped handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled only in onDestroy, so it can outlive
     * the binding; nearly every use is null-checked.
     */
    private AudioService audioService;
    /**
     * True from the moment bindService is called until onStop unbinds; together with serviceBound
     * it keeps onStart from issuing a second bind.
     */
    private boolean binding = false;
    private AudioCacheService audioCacheService;

    /**
     * The list this screen shows. It may be a different object from the service's list, and it is
     * replaced wholesale when the manager reports PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    private AudioCacheApi cachedHolder;
    /**
     * Flag and holder are both reset when the cache service disconnects.
     */
    private boolean cacheBound;

    /**
     * A null receiver means it is not registered: onStart registers only null ones and onStop
     * unregisters and nulls them, so a start and stop pair leaves no duplicate registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    /**
     * Remember the chosen action and row while the user answers the write-settings screen or the
     * storage permission prompt. -1 means nothing is pending, and every exit from that flow,
     * whether granted, denied or cancelled, resets both.
     */
    private int pendingRequestCode = -1, pendingRequestItem = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of queuing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Placeholder colors until applyToolbarColors derives them from the toolbar theme or from the
     * swatch.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set by the service connection, cleared when unbinding in onStop or when the service
     * disconnects.
     */
    private boolean serviceBound = false;

    /**
     * Switches for the row context menu. Ringtone, notification and alarm start off, so those
     * entries are not offered; onContextItemSelected checks the same switches again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the recycler, music_controls and contentAdLayout ids
        // that onCreate looks up; recycler is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared by onCreate, which builds it, and by the scroll position save and restore.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True only on a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and the service uses it and
     * clears it, so playback starts at most once.
     */
    private boolean autoPlayPending;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set when the framework asks for a retained instance across a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * The refresh item found in onCreateOptionsMenu; null when the menu does not exist yet or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came in before the menu existed;
     * onCreateOptionsMenu honours it and showRefreshAction clears it once the item is expanded.
     */
    private boolean startProgressWhenReady;

    /**
     * Track info dialog state. Every field here is written to the Bundle in onSaveInstanceState
     * and read back in onCreate, so an open dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose details are being fetched. It is non-null while a lookup is pending and is
     * saved as GettingTrackInfo, which makes onCreate count the dialog as showing.
     */
    AudioItem pendingTrack;
    /**
     * The running detail lookup; it is cancelled when the waiting dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Content of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    // the stream uri that last failed to deliver stream info
    volatile String lastBadHtml;

    /**
     * Whether the track resources need expanding through the manager. It decides between loading
     * and building the list in onCreate, and whether onRestart and onStop involve the manager.
     */
    private boolean playlistExpandable;

    /**
     * Next visibility for the blink tick: the tick shows the time when true, hides it when false,
     * then flips the value.
     */
    private boolean blinkState = false;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted from lookup
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is consumed in the same two places.
     */
    private int autoPlayTrack = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Connection to the playback service. The bind issued in onStart and the one in playTrack both
     * use it, so every connect runs the same reconciliation.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the service, refreshes the controls, blinks if paused, then reconciles the lists:
        // a non-empty service list that isSameAs ours is adopted as the shared object, an empty or
        // missing one is replaced by ours, and a different non-empty one is left alone. The
        // launch's auto-play request is served last.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // serviceRef is read through get(), which can give null; the later steps check
            // audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Adopting the service's object means changes to the current index or state
                    // are seen by both sides without copying.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this screen's list with
                    // auto-start off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over plain auto-play. Either
                // plays only when the service is stopped, or paused on a different list. Both flags
                // are cleared, so a later rebind does not start playback again. The early return
                // keeps track 0 from also being played.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The active cache file is named before the merge call, and cacheBound is set before
            // both.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94174_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cachedHolder is dropped together with the flag so that no stale cache handle
            // survives a disconnect.
            cacheBound = false;
            cachedHolder = null;
        }
    };

    // toggles the elapsed time on and off
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is looked up lazily, so an early tick can find it null and is skipped.
            // Starting from blinkState false, the first tick hides the time and the second shows
            // it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Advances the seek bar and elapsed time once per second while the service plays. It reposts
     * itself after each update only while isPlaying holds, so the loop ends on its own when
     * playback stops; onStop also removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekValue = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and the time then reads
                    // 0:00.
                    if (seekValue != -1) {
                        seekBar.setProgress(seekValue);
                        setCurrentTimeText(TimeFormatter.format(seekValue));
                    } else {
                        seekBar.setProgress(seekValue);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // When a seek bar exists the loop rides on it and returns early; otherwise
                        // it rides on the time view below.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int seekValue = audioService.getPosition();
                if (seekValue != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekValue));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any present artist, album and year are
     * added in brackets, separated by commas, and a shareable uri is appended after a space.
     * Without a title, the uri alone is used. The result is always wrapped in the listening_to
     * format.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String songTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = (songTitle != null && songTitle.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
            // title "Song" with only an album "B" gives "Song (B)".
            if (hasTitle) {
                if (hasArtist || hasAlbum || hasYear) {
                    songTitle += " (";
                    if (hasArtist) {
                        songTitle += artist;
                        if (hasAlbum) {
                            songTitle += ", " + album;
                            if (hasYear) {
                                songTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        songTitle += album;
                        if (hasYear) {
                            songTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }
                // The uri is added only when hasShareableUri allows it, so a local asset does not
                // leak its path.
                if (item.hasShareableUri()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += item.uri;
                }
                trackDesc = songTitle;
            } else {
                // In the no-title branch the uri is used without the hasShareableUri test, and an
                // empty or null uri leaves the description empty.
                songTitle = item.uri;
                if (songTitle != null && songTitle.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Records the action and row, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the user
     * either sees a rationale dialog first or is asked directly, with the action code as the
     * request code so onRequestPermissionsResult can dispatch it. If it is granted, the action
     * runs at once. Only the three set-as codes are acted on; any other code merely clears the
     * pending state.
     */
    private void handleMediaAction(final int requestCode, int mediaItem) {
        pendingRequestCode = requestCode;
        pendingRequestItem = mediaItem;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean provideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (provideRationale) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int selection) {
                                switch (selection) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode still holds the requestCode stored on
                                        // entry, so the system result comes back under the same
                                        // code.
                                        ActivityCompat.requestPermissions(Radio94174.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing the rationale abandons the
                                        // action, so a later result cannot act on a stale row.
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlgInterface) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CONTEXT_SET_RINGTONE:
                    setMediaAs(mediaItem, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_CONTEXT_SET_NOTIFICATION:
                    setMediaAs(mediaItem, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_CONTEXT_SET_ALARM:
                    setMediaAs(mediaItem, RINGTONE_TYPE_ALARM);
                    break;
            }
            // Cleared after running, so a later permission result cannot replay the same action.
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is no older than
     * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * the receiver expand the list from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.galravik.californiaradio.Radio94174.PlaylistManager.action.LOAD",
                null, this, Radio94174_PlaylistManager.class);
        loadIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94174_playlist.json");
        loadIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called by the track-info helpers once the tags are in: the task and pendingTrack are
     * cleared, as in showTrackInfo.
     */
    void clearTrackInfoLookup() {
        metadataTask = null;
        pendingTrack = null;
    }

    /**
     * Called by the track-info helpers after the fields are set: new info opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state on the calling thread, then posts the UI work to the main-thread
     * handler, so a lookup callback may call it from any thread. On the main thread it drops the
     * waiting dialog, fills the info fields, resets the scroll offset, marks the dialog as showing
     * and shows it; onPrepareDialog then fills the views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog, so the next lookup builds a new
                    // waiting dialog whose cancel listener starts from a clean state.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasChangedBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its stream info into the dialog fields. Stream info is used only when it
     * is neither null nor the same reference as ShoutcastInfo.empty(). The song title is appended
     * after two line separators, and five status lines are built from the info's counters.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Station" and song title "Tune" give "Station", a blank
                // line, then "Tune".
                trackInfoTitle += newLine + newLine + info.getSongTitle();
            }
            // A non-zero status selects the online text and zero the offline text.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked on both paths, so onPrepareDialog hides those three
        // sections for any track shown here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on this screen's list and on the service's list (which may be the same
     * object), then persists its name under PLAYLIST_MODE, where getPlaylistMode reads it back
     * first. commit() writes synchronously, so a read right after sees the new value. The toast
     * appears only for non-empty info; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this screen's list and persists its name under
     * REPEAT_MODE. The toast rule is the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value it receives; the cancel listener covers back presses and touches
     * outside the dialog.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener buttonListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its list is this screen's; for example, a service playing another station's list leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service turns the name into a path and the file's existence on disk decides.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // true when the uri is not the one that last failed to deliver stream info
    boolean hasChangedBadHtml(String trackUri) {
        // A null uri counts as unchanged and yields false, which sends a live stream straight to
        // the empty-info dialog in onPrepareDialog.
        return trackUri != null && !trackUri.equals(lastBadHtml);
    }

    /**
     * Records the action and row, then offers to open the system write-settings page for this
     * package. The page's result returns to onActivityResult under WRITE_SETTINGS_REQUEST, which
     * checks the grant again and continues with handleMediaAction; declining or cancelling clears
     * the pending pair.
     */
    private void requestWriteSettings(int requestCode, int mediaItem) {
        pendingRequestCode = requestCode;
        pendingRequestItem = mediaItem;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int selection) {
                        switch (selection) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * Carries the service's playback position over to a freshly loaded or expanded list, then
     * installs that list in the service. Callers have already set the playlist field to
     * newPlaylist. If the service's list neither matches that field nor isSameAs the new list, the
     * method returns and leaves the service's list in place. With no service list at all, the new
     * list is pushed without copying any state.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's index is 3 but the playing item now sits at row 5 of
                    // the new list; the item check fails, indexOf finds 5, and that becomes the
                    // new list's current index.
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // the index may point at a duplicate, so look the playing item up again
                    if (newTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            newTrackIndex = newPlaylist.indexOf(newTrack);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(newTrack.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The player state is copied whenever the service has a list, whether or not the
                // index was carried over.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the one Toast is built lazily and reused.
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
     * With -1 the accent comes from the primary color of the toolbar theme, and stays at its
     * previous value if the theme attribute does not resolve. Any other value is used directly.
     * The secondary color starts as the accent and is replaced by the theme's accent color when
     * the theme resolves. The play, pause and stop icons and the two text views are tinted with
     * the accent.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int swatchThemeType = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (swatchThemeType != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchThemeType));
            }
        } else {
            accentColor = swatchColor;
        }
        secondaryColor = accentColor;
        int toolbarSwatchThemeType = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarSwatchThemeType != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarSwatchThemeType), accentColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        // -1 for the background keeps the controls' current background; the swatch argument goes
        // through applyToolbarColors, where -1 means fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and, for a ringtone, a cellular radio. The first failing check shows a toast and
     * stops; when all pass, SetRingtoneService receives the item, the playlist folder and the
     * media type.
     */
    private void setMediaAs(int item, int mediaType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioData = null;
                if (playlist.isValidIndex(item)) {
                    audioData = playlist.getItem(item);
                }
                if (audioData != null) {
                    if (audioData.type.isLiveStream()) {
                        Toast.makeText(
                                        Radio94174.this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getMediaTypeName(mediaType)),
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so a ringtone request
                    // stops here while notification and alarm requests continue.
                    if (!hasCellularRadio() && mediaType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(Radio94174.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // the SetRingtoneService sets the sound off the main thread
                    Intent intent = new Intent(Radio94174.this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", audioData);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", mediaType);
                    startService(intent);
                } else {
                    Toast.makeText(Radio94174.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Radio94174.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                            Radio94174.this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getMediaTypeName(mediaType)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The view is looked up on first use and again after onStop drops it.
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
     * Moves this screen's list to the row, takes the item from the adapter, then installs the list
     * in the service and sends the play action with TRACK_INDEX. Without an adapter item or a
     * service nothing is sent, so auto-play waits for the service connection.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioData = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioData = (AudioItem) adapter.getItem(index);
        }
        if (audioData != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached title view makes updatePlaybackUi, which sets the title only when
            // that view is null, show the new track's now-playing text.
            trackTitleView = null;
            // When not bound, the same play intent is used to bind, and onServiceConnected then
            // refreshes the UI; when bound, the refresh happens here.
            if (!serviceBound) {
                binding = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
     * the text.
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

    private String getMediaTypeName(int mediaType) {
        switch (mediaType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
    }

    /**
     * Lower-cases the prefix and appends the suffix: "Radio" becomes "radio", giving
     * "radio_event".
     */
    private static String buildEventName() {
        String prefix = "Radio";
        prefix = prefix.toLowerCase();
        prefix += "_event";
        return prefix;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state had the info dialog open or a lookup pending; it then
        // sets the playlist load's maximum age to 0.
        boolean trackInfoShowing = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio94174_activity_title);
        // The stub is swapped for the radio controls layout. With NO_ID as the inflated id, the
        // inflated view keeps the id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // The recycler must exist: it is used without a null check here and in playTrack and the
        // receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean fromNotification = false;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets statusText again and caches the
            // title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation brings a saved state, so no auto-play; a tap on the playback
        // notification sets fromNotification, so no auto-play either; only a plain first launch
        // auto-plays.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list. A fresh create still works out whether the list is
        // expandable, and an expansion in progress shows the refresh progress.
        if (Radio94174_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94174_track_types, R.array.Radio94174_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio94174_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Expandable lists load from the saved file and fall back to expansion through the
            // broadcast chain; other lists are built synchronously from the resource arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94174_track_types, R.array.Radio94174_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours: normally a saved list up to a day old is reused, but
                // when restoring a track info dialog the age is 0.
                long loadTimeMillis = (!showingTrackInfo && !trackInfoShowing) ? 86400000L : 0L;
                loadPlaylist(loadTimeMillis);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio94174/radio_playlist_462573_504518_94174";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Radio94174_track_files,
                        R.array.Radio94174_track_titles, R.array.Radio94174_track_descriptions,
                        R.array.Radio94174_track_types);
                // Repeat is always OFF on build, while shuffle comes from the stored preference.
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Theme colors apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Binds to the service unless already bound or binding, registers the three local receivers if
     * they are not registered, and refreshes the controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !binding) {
            binding = true;
            Intent bindIntent = new Intent("com.galravik.californiaradio.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the START action and player type 3.
            bindIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track change and error broadcasts from
            // the service all go to one receiver, which first checks isPlaybackActive.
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
        if (setRingtoneReceiver == null) {
            // Results of SetRingtoneService, started by setMediaAs.
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error results of the playlist manager.
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onPause() {
        // The list scroll position and playback state are written to preferences every time the
        // screen goes to the background.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies only to expandable lists. After refreshing the ads it asks the manager for its
     * status: EXPANDED triggers a fresh expansion, and SAVED reloads the file if it is under 24
     * hours old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94174_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause resets
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so that its callback does not post dialogs for a destroyed
        // activity; unbinding has already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes every key onCreate reads back. The pending track is stored only when one exists, so
     * its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shared mode preferences hold PLAYLIST_MODE and REPEAT_MODE. They are kept apart from
     * getPreferences, which this activity uses privately for the list scroll position and playback
     * state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Without one, the mode comes from this screen's list, then from the
     * service, then SEQUENTIAL; for example, no stored value, no list and no service give
     * SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no enum
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by savePlaybackState, or to row 0 when nothing
     * is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible (for example, an empty list), is
            // stored as 0.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // Player state and current index are written only when a list exists;
                        // listIndex is written in every case.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is pinned to the toolbar with its icon or removed entirely. Refresh is kept only when
     * needRefresh holds, and the progress deferred by showRefreshAction is shown once the item
     * exists. The base class's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // showRefreshAction may have run before this menu existed; the saved flag lets the
            // progress appear now.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The scroll position and state are saved before the expansion replaces the list.
            case R.id.refresh: {
                savePlaybackState();
                requestPlaylistExpand();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The repeat items act only with a list present and otherwise fall through to the base
            // class; the shuffle items act even without one.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode playbackMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(playbackMode, null);
                    result = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playbackMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playbackMode, null);
                break;
            }
            // Prefers the service's now-playing text plus the current item's shareable uri.
            // Without a service track it describes this screen's current item, and when both yield
            // nothing it names the station.
            case R.id.share: {
                String trackDesc = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not worth sharing, so it leaves the description
                    // empty at this point.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioData = audioService.getCurrentItem();
                    if (audioData != null && audioData.hasShareableUri()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }
                        trackDesc += audioData.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioData = playlist.getCurrentItem();
                        trackDesc = describeTrack(audioData);
                    }
                }
                if (trackDesc.length() == 0) {
                    // Example: no service track and no current item leave the text empty, so the
                    // share reads "listening to" followed by the station name.
                    trackDesc = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Radio94174.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            }
        }
        // Handled items return true here; anything unhandled goes to the base class.
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a bare playlist carrying the asset path, source, modes and owner and hands it to the
     * manager as its current list. The resource array ids and the file name go in the intent, and
     * the manager is asked to save after expanding. The result returns as PLAYLIST_EXPANDED or
     * ERROR, both of which hide the refresh progress started here.
     */
    private void requestPlaylistExpand() {
        Intent expandIntent = new Intent("com.galravik.californiaradio.Radio94174.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94174_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94174/radio_playlist_462573_504518_94174";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio94174_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94174_track_files);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94174_track_titles);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94174_track_descriptions);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94174_track_types);
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94174_playlist.json");
        expandIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * When the menu item is not there yet, the flag stays set and onCreateOptionsMenu expands the
     * item later; when it is there, the flag is cleared right away.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Also drops any deferred request, so a menu built later does not show stale progress.
     */
    private void hideRefreshAction() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current list, restores the
     * scroll position, and then serves the launch's auto-play request by the same rules as
     * onServiceConnected. Example: the service connects while the list is still loading, so the
     * connection skips auto-play and this method plays when the list arrives.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            boolean shouldPlay = false;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94174));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(serviceList);
                    // Playback starts only when the service is stopped, or paused on another list,
                    // so a running station is never interrupted by opening the screen.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        shouldPlay = true;
                    }
                    if (shouldPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        Playlist serviceList = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(serviceList);
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                            shouldPlay = true;
                        }
                        if (shouldPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // After the write-settings page, a granted permission resumes the stored action through
        // handleMediaAction, which checks storage next; a refusal discards it.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                        handleMediaAction(pendingRequestCode, pendingRequestItem);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the REQUEST_CONTEXT_ values passed in handleMediaAction. An empty
        // result array, as given for an interrupted request, counts as denied, and the pending
        // pair is cleared whatever the outcome.
        switch (requestCode) {
            case REQUEST_CONTEXT_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case REQUEST_CONTEXT_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CONTEXT_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingRequestItem, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Acts only while the service plays this screen's list. The title is set only when the title
     * view is not cached, that is after playTrack or onStop dropped it or on first use, so later
     * text changes come from the now-playing broadcast instead.
     */
    void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before reposting keeps repeated calls from stacking several
                        // one-second update loops.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The list is handed to the manager before the save service is started, so the SAVE action has
     * a list to write to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.galravik.californiaradio.Radio94174.PlaylistManager.action.SAVE",
                null, Radio94174.this, Radio94174_PlaylistManager.class);
        saveIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94174_playlist.json");
        Radio94174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when a service exists and its list isSameAs this screen's; playback UI and
     * broadcast handling are skipped otherwise.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android M), writing system settings needs no runtime grant, so the check
        // always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The seek bar is looked up lazily, and the elapsed time is reset even when no seek bar
     * exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Assumes a radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts as having
     * none.
     */
    private boolean hasCellularRadio() {
        boolean hasRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int result = telephonyManager.getPhoneType();
            if (result == TelephonyManager.PHONE_TYPE_NONE) {
                hasRadio = false;
            }
        }
        return hasRadio;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void stopBlinking() {
        // The blink may have left the time invisible, so it is shown again after the timer stops;
        // without a time view there is nothing to restore.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        // The shared checker decides reachability using the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad into the same layout used in onCreate once the base class signals the
        // delayed load.
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps service broadcasts to the controls. Everything is ignored unless the service plays this
     * screen's list, so another station's playback cannot overwrite this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold an exact PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Paused shows play and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Preparing takes the new title from the service, shows pause, stops blinking
                    // and zeroes the position before the first update.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which restarts the one-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their play state indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped, real
                // text is blanked unless the title currently reads no_track; for example, a late
                // text update after a stop leaves the title empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                // A service error message takes over the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers, stops the progress loop, drops the cached
     * views and hides the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio94174_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            // Clearing binding as well lets the next onStart bind again.
            serviceBound = false;
            binding = false;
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
        // The progress updater is stopped before the cached views are dropped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Views are dropped so they are looked up again on the next use after a restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears any deferred request.
        hideRefreshAction();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies the manager's results to the screen: LOADED and EXPANDED replace the list,
     * NOT_LOADED falls back to expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needsSync = true;
                // Decided before the playlist field is replaced: the new list is pushed only when
                // a service exists and it holds either no list or one that isSameAs the old list.
                // Example: a service playing another station's list keeps it.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsSync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio94174_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Loaded lists always get repeat OFF, and their shuffle mode is taken from the
                    // stored preference.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    // The adopted list, with its modes now set, is written back through the
                    // manager.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        // A paused service on this list makes the elapsed time blink at once, as
                        // it does after a connect.
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    needsSync = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio94174_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshAdapter();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.galravik.californiaradio.Radio94174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The STATUS extra must hold an exact PlaylistStatus name; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute; the background pass reads the list and both services through
         * it.
         */
        Radio94174 radio;

        @Override
        protected final Object doInBackground(Object[] parms) {
            Playlist currentPlaylist = radio.playlist;
            boolean dataChanged = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean isCacheEnabled = CachePreferences.isCachingEnabled();
                boolean isQueueEnabled = CachePreferences.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    boolean isActiveList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, a placeholder from AudioItem.empty()
                    // stands in for the current item.
                    AudioItem nowPlayingItem = isActiveList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is checked on each row, so cancelling in onStop ends the pass
                    // between rows.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String localDataKey = audioItem.uri;
                            boolean isNowPlayingItem = audioItem.isSameAs(nowPlayingItem);
                            if (radio.audioCacheService.isAvailable(localDataKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(localDataKey);
                                // A flagged entry keeps its flag only while caching is on and its
                                // file exists; otherwise the flag is removed.
                                if (cacheItem.flagged) {
                                    if (!(isCacheEnabled && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(localDataKey, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // a downloaded item needs its file on disk
                                    if (isCacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        // A downloaded entry whose file is present becomes
                                        // flagged; one whose file is gone, or with caching off,
                                        // falls back to NONE.
                                        radio.audioCacheService.setItemFlag(localDataKey, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with auto-download on, and
                                // never for live streams or items that are not downloadable.
                                if (isQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isActiveList || !isNowPlayingItem)) {
                                    // Example: an entry left as STREAMING from an earlier session,
                                    // while the service now plays a different row, becomes
                                    // STOPPED.
                                    radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // This runs whether or not the entry was already in the cache, so the
                            // playing item's mark follows the service on every pass.
                            if (isActiveList && isNowPlayingItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = radio.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String localDataKey = audioItem.uri;
                            if (radio.audioCacheService.isAvailable(localDataKey)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(localDataKey);
                                if (cacheItem.flagged) {
                                    // The continue skips setting dataChanged when nothing had to
                                    // change.
                                    if (isCacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(localDataKey, false);
                                } else {
                                    // Only flagged or DOWNLOADED entries need reconciling when no
                                    // player service exists.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(localDataKey, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(localDataKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object params) {
            // The rows are redrawn only when the pass finished, was not cancelled and changed
            // something.
            Boolean success = (Boolean) params;
            if (!isCancelled() && success && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Play installs this screen's list and plays its current row, pause and stop are passed on to
     * the service, prev and next act on the service or only on the list, and the two indicators
     * cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Radio94174.this, audioService.getClass());
                    // With no list, the play request names row 0.
                    playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Radio94174.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio94174.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the service is not playing this list, prev and next only move this list's
                // cursor and redraw the rows, without starting playback.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94174.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode comes from getPlaylistMode, so the stored preference decides
                // which way the toggle goes.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(playbackMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(playbackMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step; no list or no mode counts as OFF.
                Playlist.RepeatMode playbackMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (playbackMode) {
                    case OFF: {
                        playbackMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(playbackMode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        playbackMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(playbackMode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        playbackMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(playbackMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView NO_POSITION value of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action as its group id and the row position as its item id, which
     * onContextItemSelected decodes. The ringtone entry also needs a cellular radio, and an
     * unreadable row keeps a generic header and loses the details entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(REQUEST_CONTEXT_TRACK_DETAILS, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(REQUEST_CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(REQUEST_CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(REQUEST_CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(REQUEST_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 cannot be a row, so it goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // Only stores the item and shows the waiting dialog; onPrepareDialog starts the actual
            // lookup.
            case REQUEST_CONTEXT_TRACK_DETAILS: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first, and handleMediaAction then checks
                    // storage, so both grants are in place before setMediaAs runs.
                    if (canWriteSettings()) {
                        handleMediaAction(REQUEST_CONTEXT_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CONTEXT_SET_RINGTONE, itemId);
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_SET_NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleMediaAction(REQUEST_CONTEXT_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CONTEXT_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_SET_ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleMediaAction(REQUEST_CONTEXT_SET_ALARM, itemId);
                    } else {
                        requestWriteSettings(REQUEST_CONTEXT_SET_ALARM, itemId);
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // When the description comes back empty, the station name is shared
                            // instead.
                            String trackDesc = describeTrack(audioItem);
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Builds a PendingIntent that plays this row from this playlist once the download
            // finishes. It includes a second pending intent that loads the saved playlist file,
            // and is handed to the bound cache service or, when none is bound, sent in a DOWNLOAD
            // request.
            case REQUEST_CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), since
                        // PendingIntents created with the same code and an equal intent would
                        // share one slot.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94174_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio94174_PlaylistManager.createLoadIntent(this, "Radio94174_playlist.json");
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through an
                        // intent with AUTOPLAY false; with one it is started directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the choice has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case REQUEST_CONTEXT_PLAY_TRACK:
            // Both the play and stream entries go through playTrack.
            case REQUEST_CONTEXT_STREAM_TRACK: {
                playTrack(itemId);
                trackEvent = true;
                break;
            }
            case REQUEST_CONTEXT_PAUSE_TRACK: {
                // Pause and stop act only on the row the service is currently playing from this
                // list.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case REQUEST_CONTEXT_STOP_TRACK: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case REQUEST_CONTEXT_RESET_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current row of the active list has its playback reset and its saved
                    // progress zeroed; any other row has only its saved progress zeroed, which
                    // needs the cache service. The rows are redrawn after either change.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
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
            case REQUEST_CONTEXT_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play, stream and download-and-play paths set this.
        if (trackEvent) {
            buildEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills the title and shows
     * or hides each section's heading, line and text by whether its field is empty. For the
     * waiting dialog it starts the lookup that suits the pending track, and each lookup ends in
     * showTrackInfo or in a posted helper task.
     */
    @Override
    protected void onPrepareDialog(int dialog, Dialog dialogInstance) {
        super.onPrepareDialog(dialog, dialogInstance);
        switch (dialog) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows the track_has_no_title text.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; it is set only
                                // inside the description branch, so a track without a description
                                // opens at the top.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrack;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose uri was the last to fail skips the network lookup
                        // and opens the dialog with empty stream info.
                        if (hasChangedBadHtml(trackItem.uri)) {
                            pendingTrack = trackItem;
                            StreamInfoTask task = new StreamInfoTask(new Radio94174_ShoutcastInfoListener(this, trackItem));
                            metadataTask = task;
                            task.execute(new String[] {trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = trackItem;
                        TrackInfoListener listener = new Radio94174_TrackInfoLoadedListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String localFile = trackItem.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                String path;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; with
                                // no folder, the uri is used on its own.
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + localFile;
                                } else {
                                    path = localFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[] {afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio94174_ShowTrackInfoTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // With no pending track, for example a restored dialog whose item was lost, a
                    // posted error task handles it.
                    if (handler != null) {
                        handler.post(new Radio94174_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds each dialog once per id until removeDialog drops it. The info dialog keeps its
     * inflated view in trackInfoView, and OK or cancel clears showingTrackInfo so it is not saved
     * as open. The waiting dialog is indeterminate, and cancelling it stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task, clears the pending track and removes the
                        // dialog, so the next request starts from a newly built dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

}
