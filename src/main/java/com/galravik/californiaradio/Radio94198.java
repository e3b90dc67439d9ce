/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Radio94198_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; each result replaces the
 * playlist field and is reconciled with the service's playlist. Player broadcasts reach
 * AudioServiceReceiver, which switches the play and pause buttons, the elapsed-time text and its
 * pause blink, and the title line. Row context menus lead to a pair of track info dialogs,
 * sharing, setting a ringtone through a write-settings then storage permission chain, and cache
 * downloads. onStart binds the service and registers the receivers, and onStop undoes both.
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
 * Acts as its own listener for the control buttons and for row clicks and row context menus from
 * PlaylistAdapter, so those callbacks all arrive in onClick, onItemClick and
 * onCreateItemContextMenu below.
 */
public class Radio94198 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //--------------------------------------------------------------------------------------------
    // constants

    // context menu groups for Audio
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids, while the item id of each entry carries
     * the row position. onCreateItemContextMenu adds entries in GROUP_TRACK_INFO,
     * GROUP_SET_RINGTONE, GROUP_SET_NOTIFICATION, GROUP_SET_ALARM_SOUND and GROUP_SHARE; the
     * download, media and unsave groups are handled in onContextItemSelected as well, so a new
     * group must not reuse any of these values.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_PLAY = 11;
    private static final int GROUP_DOWNLOAD_CACHE = 12;
    private static final int GROUP_DOWNLOAD_CANCEL = 13;
    private static final int GROUP_MEDIA_PLAY = 14;
    private static final int GROUP_STREAM_PLAY = 15;
    private static final int GROUP_MEDIA_PAUSE = 16;
    private static final int GROUP_MEDIA_STOP = 17;
    private static final int GROUP_MEDIA_RESET = 18;
    private static final int GROUP_OFFLINE_UNSAVE = 19;

    /**
     * Request code for the system write-settings screen opened in requestWriteSettings;
     * onActivityResult matches on it to resume the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each code serves three roles: the type argument of requestStorageAndSet and
     * requestWriteSettings, the request code passed to requestPermissions, and the case label in
     * onRequestPermissionsResult that maps it back to a RingtoneManager type. The three values
     * must stay distinct from one another.
     */
    private static final int SET_RINGTONE_PERMS_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMS_REQUEST = 2;
    private static final int SET_ALARM_SOUND_PERMS_REQUEST = 3;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 3 is the
     * indeterminate progress shown while a lookup runs; id 2 shows the result built from the
     * trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    //--------------------------------------------------------------------------------------------
    // variables

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private int toolbarColor;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Dropped when the cache service disconnects, together with the bound flag.
     */
    private AudioCacheApi cacheSession;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a request to expand the refresh action view made while refreshMenuItem was still
     * null; onCreateOptionsMenu replays it once the item exists. It is saved in the instance
     * state, so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * goes through the playlist manager: onCreate loads it, onRestart reloads or re-expands it and
     * onStop saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * Pending ringtone request kept across the asynchronous permission steps: the request type
     * (one of the *_PERMS_REQUEST codes) and the track index. Both return to -1 when the flow
     * finishes, is declined or is cancelled, and onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;
    /**
     * True while the track info result dialog is up; showTrackInfo sets it and that dialog's OK
     * button or cancel clears it. The trackInfo strings below are what onPrepareDialog puts into
     * the dialog, and all of them are saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read from the live view in onSaveInstanceState
     * and applied again by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info lookup is under way, or null. It is saved as a parcelable, and onCreate
     * treats a restored value as a pending lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * isNewHtml compares a stream uri against this value; a live stream whose uri equals it gets
     * no lookup and shows empty station info. Being volatile, a write from one thread is visible
     * to the next read on another. It is restored from the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Index passed to StationNames.getName for the share fallback text; onCreate fills it from
     * StationNames.getDefaultIndex while it is still -1.
     */
    int nameIndex = -1;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Created lazily by showToast and reused, so each new message replaces the text of the same
     * toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Initial colour values; applyThemeColor, first called from onCreate, assigns accentColor on
     * every call and textColor unless no theme colour can be found.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Screen rotation read once in onCreate; it stays -1 when the display could not be obtained.
     */
    private int displayRotation = -1;
    // service variables
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop after unbinding, so onStart does not
     * request a second bind while one is pending or established.
     */
    private boolean serviceStarting = false;
    /**
     * Connection for AudioService. On connect it reconciles this activity's playlist with the
     * service's, shows the current track and performs any pending one-time auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            // The binder is a ServiceBinder holding the service; later steps still check
            // audioService for null before using it.
            audioService =
                    (AudioService) ((ServiceBinder) obj).serviceRef.get();

            serviceBound = true;

            isProgressEnabled();
            //make sure we're showing the current track
            updateNowPlaying();
            // Receivers are unregistered while the activity is stopped, so a pause that happened
            // then delivered no Paused broadcast here; starting the blinker now gives the time
            // display the same state the Paused handler would.
            if (null != audioService && isPlayingPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (null != blinker) {
                    blinker.start();
                }
            }
            // Three cases: the service holds a non-empty playlist that isSameAs this one, and its
            // instance is adopted so the current index and state come from the service; the
            // service has no playlist or an empty one, and this playlist is handed over; or the
            // service holds a different non-empty playlist, and neither side changes.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (null != servicePlaylist && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Every playerType assignment and PLAYER_TYPE extra in this activity uses
                        // 3; autostart comes from isAutoStartEnabled, which returns false.
                        audioService.playerType = 3;
                        audioService.setAutoStart(isAutoStartEnabled());
                        isAutoStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // && binds tighter than ||, so auto-play may start when the service is stopped, or
                // when it is paused on another playlist. Example: a service paused on this same
                // playlist gives false, so that paused session is left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // An AutoPlayTrack index from the launching intent wins over autoPlayPending,
                // which plays index 0. Both flags are cleared whether or not playback started, so
                // auto-play is tried once; updateRecycler runs the same check when the playlist
                // arrives after the connection, so whichever of the two comes last performs it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, so playTrackAt sees
            // serviceBound false and binds again.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; it fills audioCacheService, which the download, unsave and
     * reset branches call directly when set and replace with started-service intents when null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder obj) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceRef.get();

            cacheBound = true;

            // Points the cache service at the shared audio_cache.dat file and passes this
            // activity's own Radio94198_cache.dat to mergeAndDelete.
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94198_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
            isAutoStartEnabled();
        }
    };
    private boolean cacheBound;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the elapsed-time text between visible and invisible; titleBlinkVisible is
     * toggled after it is applied, so ticks alternate. Because a stop can land on an invisible
     * phase, every handler that stops the blinker sets the text visible right after.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread; showTrackInfo and the lookup error paths use it to run dialog work there
     * whatever thread calls them.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the position once and then reposts itself every 1000 ms only while the service
     * reports playing. The loop therefore stops by itself after a pause or stop; onStop removes a
     * pending run, and updateNowPlaying removes one before posting. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int msec = audioService.getPosition();

                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is refreshed and the loop reposts on
                    // currentTimeView. seekBar is assigned only in the Stopped broadcast handler
                    // and cleared in onStop.
                    isProgressEnabled();
                    int msec = audioService.getPosition();

                    if (msec != -1) {
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * The three receivers are created and registered with the LocalBroadcastManager in onStart
     * only while null, and unregistered and nulled in onStop, so a receiver is never registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    //--------------------------------------------------------------------------------------------
    // static variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Builds the share line for one item. The title comes first, followed in parentheses by
     * whichever of artist, album and year are non-empty, separated by commas; a shareable uri is
     * appended after a space. Without a title the uri alone is used. The text is then passed
     * through R.string.listening_to, even when it is empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (null != item) {
            String title = item.title;

            if (null != title && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistAvailable = (null != artist) && artist.length() > 0;
                boolean albumAvailable = (null != album) && album.length() > 0;
                boolean yearAvailable = (null != year) && year.length() > 0;

                // Example: title "Song", empty artist, album "LP", year "1999" gives "Song (LP,
                // 1999)"; artist "Band" alone gives "Song (Band)"; no artist, album or year gives
                // just "Song".
                if (artistAvailable || albumAvailable || yearAvailable) {
                    text = title + " (";
                    if (artistAvailable) {
                        text += artist;
                        if (albumAvailable) {
                            text += ", " + album;
                            if (yearAvailable) {
                                text += ", " + year;
                            }
                        } else {
                            if (yearAvailable) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (albumAvailable) {
                            text += album;
                            if (yearAvailable) {
                                text += ", " + year;
                            }
                        } else {
                            if (yearAvailable) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // The uri is added only for items that report a shareable uri, giving for example
                // "Song (Band)", a space, then the uri.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the uri becomes the text; with neither, the text stays empty.
                String url = item.uri;

                if (null != url && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the ringtone flow, after any write-settings step. The pending type and index
     * are stored first because the permission answer arrives later in onRequestPermissionsResult.
     * With the storage permission already granted, the sound is set at once and the pending state
     * cleared.
     */
    private void requestStorageAndSet(int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionItemId = trackIndex;

        boolean permissionsGranted =
                (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!permissionsGranted) {
            // When the system says a rationale should be shown, a confirm dialog explains the
            // request first; OK asks for the permission with the stored code, and Cancel, any
            // other button or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions
                                                (Radio94198.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                // The type doubles as the request code, so onRequestPermissionsResult can tell
                // which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than the three codes reach default and only clear the pending state.
            switch (type) {
                case SET_RINGTONE_PERMS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_PERMS_REQUEST:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved JSON playlist, passing maxAgeMilliSecs
     * as an extra; callers pass 86400000 ms (24 hours) or 0. PlaylistManagerReceiver handles the
     * outcome: PLAYLIST_LOADED installs the playlist and PLAYLIST_NOT_LOADED falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94198.PlaylistManager.action.LOAD",
                null, this, Radio94198_PlaylistManager.class);

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94198_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called by the track-info helpers right after dialog 3 is removed: the lookup it showed is
     * finished, so onSaveInstanceState no longer saves it.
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

    /**
     * Final step of a lookup, called with the item and its station info, which may be null. The
     * pending lookup is cleared at once, and the dialog work is posted to handler so it runs on
     * the main thread whatever thread called this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String endl = System.getProperty("line.separator");
                    String shoutcast = "";

                    // removeDialog discards the progress dialog rather than hiding it, so the next
                    // showDialog(TRACK_INFO_PROGRESS_DIALOG) builds it anew.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // No info, or the empty() value, means there is no station section and the
                    // title alone is shown.
                    if (null != info && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // a blank line, then "Tune".
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online string; listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        shoutcast = getString((info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                endl + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                endl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                endl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                endl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream info fills only the title, station section and description, so
                    // artist, album and year are cleared and onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the dialog
                    // view.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist, then
     * stores its enum name under PLAYLIST_MODE, which getPlaylistMode reads back with valueOf. A
     * null or empty message shows no toast; the options menu passes null and the shuffle button
     * passes a string.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = (null != audioService ? audioService.getPlaylist() : null);
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: service, local playlist, then REPEAT_MODE in the preferences.
     * The playlist broadcast handlers set repeatMode to OFF on each loaded or expanded playlist
     * rather than reading REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();

            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * visible means show pause and hide play. It is forced to false when the service is not
     * playing this playlist, so play shows. When both buttons exist, exactly one of them is
     * visible after each call.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file the service
     * resolves for it exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return null != audioCacheService && null != path && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; while lastBadHtml is null, every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (null != html) && !html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow on API 23 and later when this app cannot write system
     * settings. OK opens the system screen for this package with REQUEST_WRITE_SETTINGS;
     * onActivityResult then checks the grant and continues to requestStorageAndSet.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionItemId = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, Radio94198.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    // hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a bound service or a loaded playlist; with no service playlist, the
        // loaded one is handed over directly. Callers assign playlist before calling, so playlist
        // and loadedPlaylist are the same object here.
        if (null != audioService && null != loadedPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist) {
                Playlist.prepare();
                // When the service's playlist matches the current one, only the player state is
                // copied. Otherwise the loaded playlist replaces the service's only if it isSameAs
                // the service's; a different list returns here and the service keeps its own.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service
                    // reports as current. Otherwise that item is searched in the loaded list,
                    // first as an item and then by uri. Example: service index -1 with the current
                    // item at position 2 of the loaded list gives index 2; an item not found gives
                    // -1, which leaves the loaded index unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (null != trackItem) {
                            currentIndex = loadedPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the list show the same playing or paused status the
                // service has.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // Except for the early return above, the loaded playlist ends up in the service with
            // player type 3.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; the toast is created once with empty text and updated on later
     * calls.
     */
    private void showToast(String text) {
        if (null != text && text.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * A themeColor of -1 means derive the colour from the toolbar theme's primary colour; if the
     * theme attribute is missing, textColor keeps its previous value. The accent colour comes from
     * the same theme with textColor as fallback. The play, pause and stop icons are tinted and the
     * title and time text recoloured with textColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (attribute != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
                textColor = themeColor;
            }
        } else {
            textColor = themeColor;
        }
        accentColor = textColor;
        int attribute = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attribute), textColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (null != playImage) {
            playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (null != pauseImage) {
            pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);

        if (null != titleText) {
            titleText.setTextColor(textColor);
        }

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (null != timeText) {
            timeText.setTextColor(textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);

        if (null != stopImage) {
            stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and for TYPE_RINGTONE a device with phone service. Each failure shows a long toast
     * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type;
     * its RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem selectedItem =
                        (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (null != selectedItem) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Radio94198.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio94198.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM",
                            selectedItem);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Radio94198.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio94198.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio94198.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found on first use and cached; nothing happens when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Selects the row, reads the item through the adapter and, when both item and service exist,
     * hands this playlist to the service with autostart off and sends the play action with the
     * index. trackTitleView is cleared so updateNowPlaying, which sets the title only while that
     * field is null, refreshes it. If the service is not bound, the same intent binds again and
     * onServiceConnected refreshes the display.
     */
    private void playTrackAt(int trackIndex) {
        if (null != playlist) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is used without a null check, so this requires onCreate to have found the
        // recycler.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (null != adapter) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                //make sure we're showing the current track
                updateNowPlaying();
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so it is saved even when the title view does
     * not exist.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Fixed at false, so each setAutoStart(isAutoStartEnabled()) call in this class passes false.
     */
    private static boolean isAutoStartEnabled() {
        return false;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     * startSetRingtone, its only caller, is always given one of the three types.
     */
    private String getTypeLabel(int ringtoneType) {
        int resource;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. A
     * PlaylistExpander with the playlist path, the shuffle mode from getPlaylistMode and repeat
     * OFF is stored as the manager's current playlist before the EXPAND intent names the four
     * arrays; SAVE_AFTER_EXPANDING asks the manager to save the result. The refresh action view
     * stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94198.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94198_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Radio94198/radio_playlist_462573_504518_94198";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio94198_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94198_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94198_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94198_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94198_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94198_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved list position. With both playlist and service present it runs the same one-time
     * auto-play as onServiceConnected: an explicit AutoPlayTrack first, otherwise index 0 when
     * autoPlayPending.
     */
    private void updateRecycler() {
        if (null == recyclerView) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio94198));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist; a
                // paused session on this playlist is kept.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending, so the flags are left as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins; without it the mode comes from this playlist, then from the
     * service, then defaults to SEQUENTIAL. Saved values are written with name(), so valueOf
     * receives a matching enum name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences settings = getAudioPreferences();
        String savedMode = (null != settings ? settings.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode mode = (null != savedMode ? Playlist.ShuffleMode.valueOf(savedMode) : null);

        if (mode == null) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the listIndex saved by saveListState, or to position 0 when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (null != prefs) {
            int restoredIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(restoredIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when there is none, as on an empty list) together with
     * the playlist's player state and current index. It runs in onPause and before a refresh.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs this one.
     * AudioServiceReceiver ignores every broadcast while this is false, and the prev and next
     * buttons use it to choose between service actions and local moves.
     */
    private boolean isPlayingPlaylist() {
        return null != audioService && null != playlist &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(Radio94198.this) : true);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * makes this false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (null == manager || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view; if the menu has not been built yet, the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and in every case cancels a deferred request.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service, and only when it is playing this playlist. The
     * title is taken from the service only while trackTitleView is null, after playTrackAt or
     * onStop cleared it; otherwise broadcasts keep it current. A position of -1 shows 0:00. While
     * playing, the progress loop is removed before it is posted again, so at most one loop runs on
     * currentTimeView.
     */
    void updateNowPlaying() {
        if (null != audioService && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int msec = audioService.getPosition();

                setCurrentTime(msec != -1 ? TimeFormatter.format(msec) : "0:00");

                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * sent, so it is in place when the manager handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94198.PlaylistManager.action.SAVE",
                null, this, Radio94198_PlaylistManager.class);

        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94198_playlist.json");
        Radio94198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //--------------------------------------------------------------------------------------------
    // public methods

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position is the item id of every entry, which is how onContextItemSelected finds
        // the track. A null item still gets a generic header but no track info entry, and the
        // ringtone entry also needs phone service. With the initial field values, share is the
        // only entry besides track info.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94198_activity_title);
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

    //--------------------------------------------------------------------------------------------
    // protected methods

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
     * Return from the system write-settings screen. The result code is not consulted; the grant is
     * read again with canWriteSettings. When granted and a request is pending, the flow continues
     * to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        requestStorageAndSet(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
            default:
                break;
        }
        // The superclass sees every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            int id = v.getId();

            // Play hands this playlist to the service and plays its current index; pos stays 0
            // when there is no playlist.
            if (id == R.id.play) {
                if (null != audioService) {
                    int pos = 0;

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    if (null != playlist) {
                        pos = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next are sent to the service;
                // otherwise they only move the playlist's selection and redraw the rows, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94198.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio94198.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE from the effective mode given by
                // getPlaylistMode, so a saved preference decides the starting point.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each; a
                // missing playlist or a null repeat mode counts as OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (null != playlist && null != playlist.repeatMode) {
                    repeatMode = playlist.repeatMode;
                }

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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

    /**
     * The group id selects the action and the item id carries the track position set in
     * onCreateItemContextMenu. An item id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // On API 23 and later the write-settings grant is obtained first, then the
                        // storage permission; older versions go straight to the storage step. The
                        // notification and alarm cases repeat the same pattern.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(SET_RINGTONE_PERMS_REQUEST, itemId);
                            } else {
                                requestWriteSettings(SET_RINGTONE_PERMS_REQUEST, itemId);
                            }
                        } else {
                            requestStorageAndSet(SET_RINGTONE_PERMS_REQUEST, itemId);
                        }
                    }
                    break;
                case GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(SET_NOTIFICATION_PERMS_REQUEST, itemId);
                            } else {
                                requestWriteSettings(SET_NOTIFICATION_PERMS_REQUEST, itemId);
                            }
                        } else {
                            requestStorageAndSet(SET_NOTIFICATION_PERMS_REQUEST, itemId);
                        }
                    }
                    break;
                case GROUP_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                requestStorageAndSet(SET_ALARM_SOUND_PERMS_REQUEST, itemId);
                            } else {
                                requestWriteSettings(SET_ALARM_SOUND_PERMS_REQUEST, itemId);
                            }
                        } else {
                            requestStorageAndSet(SET_ALARM_SOUND_PERMS_REQUEST, itemId);
                        }
                    }
                    break;
                case GROUP_TRACK_INFO:
                    // Sets the pending item and shows the progress dialog; onPrepareDialog starts
                    // the actual lookup for trackInfoItem.
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (null != trackItem) {
                            trackInfoItem = trackItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (null != playlist) {
                            AudioItem item1 = playlist.getItem(itemId);

                            if (null != item1) {
                                String listeningText = getListeningText(item1);
                                // When getListeningText returns an empty string, the station name
                                // from StationNames is shared instead.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to,
                                            StationNames.getName(this, nameIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(Radio94198.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio94198.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download then play: nothing happens without a playlist or for an item that is
                // not downloadable or is a live stream. A play intent for this row is wrapped in a
                // PendingIntent and given to the cache service, directly when bound or inside a
                // DOWNLOAD intent otherwise.
                case GROUP_DOWNLOAD_PLAY: {
                    if (null == playlist) {
                        break;
                    }
                    AudioItem item1 = playlist.getItem(itemId);
                    if (null == item1 || !item1.isDownloadable() || item1.type.isLiveStream()) {
                        break;
                    }
                    // RequestCodes.next gives the play PendingIntent and the playlist-load
                    // PendingIntent their own request codes, since PendingIntents whose intents
                    // differ only in extras and share a request code are treated as the same.
                    int requestCode = RequestCodes.next();
                    Playlist capturedPlaylist = playlist;
                    String trackTitle = item1.title;
                    Intent localIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null,
                            this, AudioService.class);
                    localIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", itemId);
                    localIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    if (null != capturedPlaylist) {
                        localIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID",
                                capturedPlaylist.id);
                    }
                    // Besides index and player type, the intent carries the playlist id, the
                    // manager prefix, the title when non-empty and a PendingIntent that loads the
                    // saved JSON playlist.
                    localIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio94198_PlaylistManager.getPrefix());
                    if (null != trackTitle && !trackTitle.isEmpty()) {
                        localIntent.putExtra("com.galravik.californiaradio.extra.TITLE", trackTitle);
                    }
                    Intent playlistLoadIntent =
                            Radio94198_PlaylistManager.createLoadIntent(this, "Radio94198_playlist.json");
                    localIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                    PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode,
                            localIntent, 0);
                    // A null PendingIntent shows an error toast and ends this case.
                    if (null == localPendingIntent) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (null != audioCacheService) {
                        audioCacheService.downloadItem(item1.uri, false, true, localPendingIntent);
                    } else {
                        // Without a bound cache service the download is requested with a
                        // started-service intent carrying the uri, AUTOPLAY true and the play
                        // PendingIntent.
                        Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                        intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT",
                                localPendingIntent);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Download for offline use, with AUTOPLAY false; the same downloadable and
                // not-live conditions apply.
                case GROUP_DOWNLOAD_CACHE:
                    if (null != playlist) {
                        AudioItem downloadItem = playlist.getItem(itemId);

                        if (null != downloadItem && downloadItem.isDownloadable() &&
                                !downloadItem.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.startDownload(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it this case does nothing.
                case GROUP_DOWNLOAD_CANCEL:
                    if (null != playlist && null != audioCacheService) {
                        AudioItem downloadItem = playlist.getItem(itemId);

                        if (null != downloadItem) {
                            audioCacheService.cancelDownload(downloadItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy of the row's uri, through the bound service or a DELETE
                // intent.
                case GROUP_OFFLINE_UNSAVE:
                    if (null != playlist) {
                        AudioItem downloadItem = playlist.getItem(itemId);

                        if (null != downloadItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteItem(downloadItem.uri);
                            } else {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", downloadItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Both play groups start the row through playTrackAt.
                case GROUP_MEDIA_PLAY:
                case GROUP_STREAM_PLAY:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_MEDIA_PAUSE:
                    if (null != audioService && null != playlist) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current track; other rows are ignored.
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_MEDIA_STOP:
                    if (null != audioService && null != playlist) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_MEDIA_RESET:
                    if (null != audioService && null != playlist) {
                        boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;

                        // For the current track, playback is reset and its stored progress zeroed
                        // when the cache is bound; for any other row only the stored progress is
                        // zeroed, and only with a bound cache. The rows are redrawn when either
                        // happened.
                        if (playingPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (null != audioCacheService) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass; every handled group returns true even when
                // its checks stopped it from doing anything.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup order: broadcast manager, controls from the ViewStub, buttons, list, saved state,
        // launch intent, then the playlist source, volume stream, ads and colours. The button
        // lookups need the stub inflated first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94198_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) leaves the inflated layout's own root id in place.
            stub.setInflatedId(-1);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (nameIndex == -1) {
            nameIndex = StationNames.getDefaultIndex(this);
        }

        // Set when the saved state holds a pending lookup item; with a dialog or lookup being
        // restored, the playlist is loaded with a maximum age of 0 below.
        boolean restoredTrackInfo = false;

        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            String badHTML = savedInstanceState.getString("LastBad7Html");

            lastBadHtml = badHTML;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored statusText also goes back into the title view when that view exists.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();

        if (null != intent) {
            // AutoPlayTrack from the launch intent selects a track for one-time auto-play; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed only on a fresh launch that did not come from a
        // notification; recreation or a notification launch leaves it off.
        autoPlayPending = (null == savedInstanceState && !fromNotification);
        // If the manager is idle, an expandable playlist is loaded from the saved JSON with a
        // maximum age of 24 hours, or 0 when a track info dialog or lookup is being restored, and
        // a fixed playlist is built at once from the resource arrays and shown. If the manager is
        // already loading or expanding, its broadcast delivers the playlist, and the refresh
        // action is shown while it expands.
        if (!Radio94198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Radio94198_track_types, R.array.Radio94198_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio94198/radio_playlist_462573_504518_94198";
                builder = builder.withResources(this, R.array.Radio94198_track_files,
                        R.array.Radio94198_track_titles,
                        R.array.Radio94198_track_descriptions,
                        R.array.Radio94198_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                updateRecycler();
            }
        } else {
            // The flags are recomputed here only on a fresh launch; after recreation the values
            // restored from the bundle stand.
            if (null == savedInstanceState) {
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Radio94198_track_types, R.array.Radio94198_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio94198_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
        Display getOrient = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (null != getOrient) {
            displayRotation = getOrient.getRotation();
        }
        // -1 asks applyThemeColor to take the colour from the toolbar theme; onToolbarSwatchReady
        // applies colours again later.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll position from. OK and cancel both clear
            // showingTrackInfo, so a later save records the dialog as closed.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dlog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            // Cancelling the progress dialog cancels the running lookup, clears the pending item
            // and removes the dialog; with no task running, cancel does nothing more.
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (null != trackInfoTask) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();

        inflate.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is pinned to the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction; a request deferred by
        // showRefreshAction is replayed now that refreshMenuItem exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflate, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // AsyncTask.cancel(true) interrupts the lookup and keeps onPostExecute from running. The
        // service reference is dropped here; unbinding happens in onStop.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;

        // Returns handled unless the case cleared it. Repeat items need a playlist; the shuffle
        // items change the mode but still report unhandled, so the superclass also sees them.
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Share text comes from the service's now-playing text plus the current item's
            // shareable uri, ignoring the no_track text; otherwise from this playlist's current
            // item; and when that is still empty, from the station name.
            case R.id.share: {
                String listeningText = "";

                if (null != audioService && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (null != title && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasShareableUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, nameIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
            }
            break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the list position on each pause lets restoreListIndex return to it.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section (artist, album, year, station, description) shows its heading,
                // divider and text only when its field is non-empty and hides all three otherwise;
                // an empty title shows the track_has_no_title string.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView content;

                    if (null != (content = (TextView) trackInfoView.findViewById(R.id.title_text))) {
                        content.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != content) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != content) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != content) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != content) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != content) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != content) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != content) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != content) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != heading) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (null != line) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (null != content) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // new text; only the description branch restores trackInfoScrollY.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != heading) {
                            heading.setVisibility(View.GONE);
                        }
                        if (null != line) {
                            line.setVisibility(View.GONE);
                        }
                        if (null != content) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // onPrepareDialog runs on every showDialog of this id, so each showing starts a fresh
            // lookup for trackInfoItem.
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem item = trackInfoItem;

                if (null != item) {
                    // Live streams use StreamInfoTask on the uri, unless isNewHtml finds the uri
                    // equal to lastBadHtml, in which case empty station info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Radio94198_ShoutcastInfoListener(this, item));

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener metadataCallback = new Radio94198_TrackInfoLoadedListener(this, item);
                        // Assets are opened through the AssetManager under the playlist folder and
                        // read by AssetInfoTask; other items go to RemoteInfoTask with their uri.
                        // Both report to a Radio94198_TrackInfoLoadedListener for this item.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(metadataCallback);
                            trackInfoTask = task;
                            try {
                                String fullPath = item.uri;
                                String folder = (null != playlist ? playlist.folder : null);

                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an
                                // empty or missing folder keeps the uri as it is.
                                if (null != folder && !"".equals(folder)) {
                                    fullPath = folder + "/" + fullPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fullPath);

                                task.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup is dropped and
                                // Radio94198_ShowTrackInfoTask is posted for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Radio94198_ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(metadataCallback);

                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, there is nothing to look up, so the progress dialog is removed
                    // in a posted runnable, with a toast that no track info came. The removal then
                    // runs after the show in progress completes.
                    if (null != handler) {
                        handler.post(new Radio94198_TrackInfoErrorTask(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The first grant result decides; an empty result array, as when the request was interrupted,
     * sets nothing. The stored track index is used, and the pending state is cleared afterwards
     * for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_PERMS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: a manager status of EXPANDED runs
        // the expansion again, and SAVED reloads the JSON with a 24 hour maximum age.
        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio94198_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending lookup item is written only when set, so a missing key means no lookup.
        if (null != trackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view so the restored dialog opens at
        // the same place.
        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (null != view) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Each start reads the player type, binds AudioService with the START action unless a bind is
     * pending or done, registers the three local receivers and refreshes the controls. onStop
     * reverses the bind and the registrations.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");

            filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio94198.AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio94198.SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio94198.PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On the first start audioService is still null here, and onServiceConnected calls
        // updateNowPlaying once bound. onStop keeps the reference, so later starts refresh from it
        // at once.
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and stops the progress loop. trackTitleView
     * is cleared so the next updateNowPlaying sets the title again, and the refresh action is
     * collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio94198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are cleared because the progress loop may have been posted on either one.
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (null != seekBar) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int backupListColor) {
        // A theme colour other than -1 paints the controls background; text and icons are then
        // recoloured from backupListColor, with -1 meaning the toolbar theme.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(backupListColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies R.layout.audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //--------------------------------------------------------------------------------------------
    // inner classes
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
     * Handles the playlist manager's results. Loaded and expanded playlists replace the playlist
     * field, take repeat OFF and the effective shuffle mode, are synced to the service and shown;
     * a not-loaded result falls back to expanding from resources, and an ERROR_EXPANDING status
     * collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced: true when the service is bound
                // and has no playlist or holds the previous one, in which case the new playlist is
                // handed to it after the sync.
                boolean playing = (null != audioService &&
                        (null == audioService.getPlaylist() ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio94198_PlaylistManager.getCurrentPlaylist();

                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecycler();
                    // The loaded playlist is written straight back through savePlaylist.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isProgressEnabled();
                    updateNowPlaying();
                    // Same catch-up as onServiceConnected: a service paused on this playlist
                    // starts the time blink.
                    if (null != audioService && isPlayingPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (null != blinker) {
                            blinker.start();
                        }
                    }
                    isAutoStartEnabled();
                }
            } else if ("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playing = (null != audioService &&
                        (null == audioService.getPlaylist() ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio94198_PlaylistManager.getCurrentPlaylist();

                if (null != expandedPlaylist) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // No savePlaylist here; the expand request already set SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    updateRecycler();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }
                // The refresh action collapses even when no expanded playlist was available.
                hideRefreshAction();
            } else if ("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galravik.californiaradio.Radio94198.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String code_name = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");

                if (null != code_name) {
                    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws
                    // IllegalArgumentException for any other non-null string.
                    PlaylistStatus status = PlaylistStatus.valueOf(code_name);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Updates the controls from player broadcasts and does nothing while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                AudioService.PlayerState state;

                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws for anything else,
                // including a missing extra.
                state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and 0:00, and stops any
                    // blink.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through updateNowPlaying, which also restarts the progress
                    // loop.
                    case Playing:
                        isSeekBarEnabled();
                        isProgressEnabled();
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Pausing starts the time blink. Preparing, playing and stopping all stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the seek bar, looking it up on first use, and the time, shows
                    // play, stops the blink and blanks the title unless it already reads no_track.
                    case Stopped:
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            if (null != currentTimeView) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each shows its current playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0; the time text follows the position with or
                // without a seek bar.
                if (null != seekBar) {
                    int msec = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                } else {
                    isProgressEnabled();
                    int msec = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(msec));
                }
            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title is not already no_track. Example: stopped,
                // title "Song" and new text "Song 2" set an empty title.
                if (null != text && text.length() != 0) {
                    if (null != audioService && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");

                if (null != text) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with this playlist off the main thread and, when
     * anything changed, redraws the rows on completion. The activity field must be set before
     * execute. The loops check isCancelled before each item, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio94198 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if (null != currentPlaylist && null != activity.audioCacheService) {
                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean offlineMode = CachePreferences.isAutoDownloadEnabled();

                // With the service present, each item known to the cache has its flag, download
                // and playback records checked; the item the service is playing also has its
                // playing, streaming or paused state recorded.
                if (null != activity.audioService) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, servicePlayingItem is
                    // AudioItem.empty(); servicePlaying then has no effect, because each later use
                    // is combined with playingPlaylist, which is false.
                    AudioItem servicePlayingItem =
                            playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (null != item) {
                            String url = item.uri;
                            boolean servicePlaying = item.isSameAs(servicePlayingItem);

                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A flagged item stays flagged only while caching is enabled and
                                // its file exists. An unflagged DOWNLOADED item is flagged when
                                // both hold and reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item starts downloading when offlineMode is on and it
                                // is downloadable and not live; a PLAYING or STREAMING record for
                                // anything other than the service's current item becomes STOPPED.
                                if (offlineMode && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !servicePlaying)) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The item the service is playing records STREAMING or PLAYING while
                            // playing and PAUSED while paused; in any other player state it is
                            // skipped without counting as a change.
                            if (playingPlaylist && servicePlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            (activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING));
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the flag and DOWNLOADED checks run; continue skips
                    // items whose record needs no change, so they do not set update.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (null != item) {
                            String url = item.uri;

                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.flagged) {
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else {
                if (null != activity.playlist) {
                    if (null == activity.audioCacheService) {
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or no change leaves the list alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;

            if (!isCancelled() && update) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
