/*
 * Runs one radio station's list screen: a track list, mini player controls and a track-info
 * dialog, all backed by a bound playback service and an audio cache service. The station list
 * comes from a playlist-manager service, which loads it from a saved JSON file or expands it from
 * resource arrays, and reports back through local broadcasts. onCreate asks for or builds the
 * list, and onStart binds the player and registers receivers. Broadcasts and the service
 * connection then adopt the list and redraw the UI, and onStop saves the list, unbinds and
 * unregisters. The playlist and audioService fields are the shared state, and
 * isPlayingCurrentPlaylist decides whether service events apply to this screen.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back into, so one instance drives every user action on the
 * screen.
 */
public class Radio94197 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugMode = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when playerConnection connects and cleared in onDestroy; nearly every method tests
     * it for null because playback actions can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the download, delete and cancel context
     * actions fall back to starting AudioCacheService with an intent, or do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and applied in
     * onPrepareDialog; set to 0 whenever new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by applyTrackInfo or restored from the saved bundle;
     * onPrepareDialog shows each section only when its string is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is saved as "GettingTrackInfo", so after recreation
     * onCreate knows a lookup was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewHtml: a live stream whose URI equals this value skips the server status
     * query and shows empty stream info instead. The field is volatile, so writes made on another
     * thread are seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded into a saved playlist. It decides whether
     * onCreate loads through the manager or builds the list directly, whether onStop saves it, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from the notification. refreshList
     * or onServiceConnected consumes it, whichever runs with both the list and the service
     * available.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over state for a configuration change and cleared in onPause.
     */
    private boolean resumedFlag;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item from the options menu, or null when the menu has not been built or the
     * item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Saved as "StartProgressWhenActionReady": true when showRefreshItem ran before the refresh
     * item existed, so onCreateOptionsMenu can start the spinner later.
     */
    private boolean progressStarted;
    /**
     * Saved as "NeedRefreshAction": controls whether onCreateOptionsMenu keeps the refresh item at
     * all.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 is open. Both its OK button and cancel clear it, and onCreate uses it to
     * request the playlist with a zero maximum age.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private AudioCacheApi trackLoader;
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and onCreate replaces it with StationNames.getDefaultIndex. It is passed to
     * StationNames.getName to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification or alarm) and the list position, kept across
     * the permission prompts; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType storedMode = PlayerType.STREAM;
    /**
     * One reused Toast, so a new message replaces the shown text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * serviceBinding marks a bind already requested, so onStart and playTrack do not call
     * bindService twice while the first connection is still pending; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags gate context entries 1 to 3 and their handlers;
     * share gates entry 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Toggled on each blinkTimer tick; it holds the visibility the next tick applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. When set it takes
     * precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; later code still checks
            // audioService for null rather than trusting this result.
            Radio94197.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio94197.this.serviceBound = true;
            Radio94197.this.updatePlaybackUi();
            // A service already paused on this station's list restarts the blinking time label,
            // the same cue the Paused broadcast gives.
            if (Radio94197.this.audioService != null && Radio94197.this.isPlayingCurrentPlaylist()
                    && Radio94197.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                Radio94197.this.onPlaybackPaused();
            }
            // Sync the two lists. If the service holds a non-empty list equal to ours, its
            // instance is adopted so both sides share the current index. If it holds none or an
            // empty one, ours is handed over. A different non-empty list is left playing
            // untouched.
            if (Radio94197.this.playlist != null && Radio94197.this.audioService != null) {
                Playlist servicePlaylist = Radio94197.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio94197.this.playlist.isSameAs(servicePlaylist)) {
                        Radio94197.this.playlist = servicePlaylist;
                        // Every hand-over in this class sets player type 3 and turns auto-start
                        // off together with it.
                        Radio94197.this.audioService.playerType = 3;
                        Radio94197.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio94197.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio94197.this.audioService.setPlaylist(Radio94197.this.playlist);
                    Radio94197.this.audioService.playerType = 3;
                    Radio94197.this.audioService.setAutoStart(false);
                }
                // As in refreshList, auto-play runs only when the service is stopped, or paused on
                // a different playlist, so ongoing playback of this list is not restarted. The
                // flags are cleared either way.
                boolean canAutoPlay = Radio94197.this.audioService.isStopped()
                        || (Radio94197.this.audioService.isPaused()
                        && !Radio94197.this.playlist.isSameAs(Radio94197.this.audioService.getPlaylist()));
                // A specific track from the launching intent wins. The method returns after
                // clearing both flags, so the generic play-from-0 request cannot also fire.
                if (Radio94197.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio94197.this.playTrack(Radio94197.this.autoPlayTrack);
                    }
                    Radio94197.this.autoPlayTrack = -1;
                    Radio94197.this.autoPlayPending = false;
                    return;
                }
                if (Radio94197.this.autoPlayPending) {
                    if (canAutoPlay) {
                        Radio94197.this.playTrack(0);
                    }
                    Radio94197.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            Radio94197.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio94197.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio94197.this.cacheBound = true;
            // The shared active cache file is set first, then the older file named after this
            // activity is merged into it through mergeAndDelete.
            Radio94197.this.cacheService.setActiveFile("audio_cache.dat");
            Radio94197.this.cacheService.mergeAndDelete("Radio94197_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio94197.this.cacheBound = false;
            // The loader depends on the cache service, so it is dropped together with the
            // connection.
            Radio94197.this.trackLoader = null;
        }
    };
    /**
     * Each tick flips the time label between VISIBLE (0) and INVISIBLE (4). onPlaybackPaused
     * starts the timer and showTimeCurrent stops it, leaving the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio94197.this.timeCurrentView != null) {
                if (Radio94197.this.blinkVisible) {
                    Radio94197.this.timeCurrentView.setVisibility(0);
                } else {
                    Radio94197.this.timeCurrentView.setVisibility(4);
                }
                Radio94197.this.blinkVisible = !Radio94197.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays, updating the seek bar (if found)
     * and the time label. A position of -1 means none and shows as "0:00", with the bar given -1
     * as is. The chain stops as soon as isPlaying is false; updatePlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio94197.this.audioService != null) {
                if (Radio94197.this.progressBar != null) {
                    int position = Radio94197.this.audioService.getPosition();
                    if (position != -1) {
                        Radio94197.this.progressBar.setProgress(position);
                        Radio94197.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio94197.this.progressBar.setProgress(position);
                        Radio94197.this.setTimeText("0:00");
                    }
                    if (Radio94197.this.audioService.isPlaying()) {
                        // The next tick is posted on the seek bar, the view onStop removes
                        // callbacks from, so stopping the screen ends the chain.
                        Radio94197.this.progressBar.postDelayed(Radio94197.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label is updated and the next tick is posted on the
                // label view.
                int position = Radio94197.this.audioService.getPosition();
                if (position != -1) {
                    Radio94197.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio94197.this.setTimeText("0:00");
                }
                if (Radio94197.this.audioService.isPlaying()) {
                    Radio94197.this.timeCurrentView.postDelayed(Radio94197.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one item, wrapped in the listening_to string. With a title, the
     * non-empty artist, album and year are added in brackets, joined by ", ". For example title
     * "T", no artist, album "B" and year "2001" give "T (B, 2001)". A shareable URI is appended
     * after a space. Without a title only the URI is used, and a null item gives empty inner text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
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
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the code and position first, because the rationale dialog and
     * onRequestPermissionsResult read them back. Without storage permission it either shows the
     * rationale dialog or requests the permission directly, and the result then arrives with the
     * same request code. With permission it sets the sound right away and clears the pending pair.
     */
    private void applySoundWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE; Cancel, the other button that
                        // shares this listener, drops the pending request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Radio94197.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio94197.this.pendingRequestCode);
                                return;
                            default:
                                Radio94197.this.pendingRequestCode = -1;
                                Radio94197.this.pendingRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio94197.this.pendingRequestCode = -1;
                        Radio94197.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps request codes to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
        // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4).
        switch (requestCode) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Asks the manager to load the saved JSON list if it is not older than maxAgeMillis. onCreate
     * and onRestart pass 86400000 ms, that is 24 hours, and onCreate passes 0 when a track-info
     * dialog is showing or pending. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94197.PlaylistManager.action.LOAD", null, this, Radio94197_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94197_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends the lookup at once so a save in between does not store it, then on the main thread
     * swaps progress dialog 3 for info dialog 2. The fields are filled and the scroll reset before
     * showDialog, because onPrepareDialog reads them.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio94197.this.removeDialog(3);
                    Radio94197.this.applyTrackInfo(audioItem, shoutcastInfo);
                    Radio94197.this.trackInfoScrollY = 0;
                    Radio94197.this.trackInfoShowing = true;
                    Radio94197.this.showDialog(2);
                    Radio94197.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers right after dialog 3 is removed: the lookup is finished, so
     * onSaveInstanceState no longer stores it.
     */
    void clearTrackInfoLookup() {
        this.pendingTask = null;
        this.pendingItem = null;
    }

    /**
     * Called by the track-info helpers after they set the fields: the new info starts at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Writes the mode to both our list and the service's list, which can be separate objects. It
     * then stores the enum name under PLAYLIST_MODE, which getPlaylistMode reads before any list.
     * commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its setter, then our list, then stores the enum name under
     * REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Fills the track info fields from the item and, for streams, from the server status. */
    private void applyTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by reference, so only that exact instance counts as
        // having no stream data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, e.g. "Title", blank line,
            // "Song".
            if (shoutcastInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.title;
            }
            // A non-zero status means online. Five lines follow: status, current and unique
            // listeners, peak, maximum and bitrate, joined with the platform line separator.
            shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))
                    + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))
                    + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))
                    + separator + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        // Artist, album and year are cleared, so their dialog sections stay hidden for items
        // filled this way.
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * The same click listener serves OK and Cancel; its which argument (-1 positive, -2 negative)
     * tells them apart, and the cancel listener covers back-press or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when playing and the service is on this station's list; otherwise play
     * shows. 8 is GONE and 0 is VISIBLE, so only one of the two takes space. The buttons are
     * looked up lazily because onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPause) {
            this.pauseButton.setVisibility(0);
        } else {
            this.pauseButton.setVisibility(8);
        }
    }

    /**
     * False for a null cache service or an empty name; otherwise checks the path the cache service
     * reports for that file name.
     */
    private boolean isCachedFileExisting(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null is never new. Any other value is new unless it equals lastBadHtml, including when
     * lastBadHtml is null.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Keeps the pending pair, then asks before opening the system write-settings screen for this
     * package. The screen returns through onActivityResult with request code 50, which resumes the
     * flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        Radio94197.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio94197.this.pendingRequestCode = -1;
                        Radio94197.this.pendingRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio94197.this.pendingRequestCode = -1;
                Radio94197.this.pendingRequestType = -1;
            }
        });
    }

    /** Hands the loaded playlist to the service, keeping the service's current track where possible. */
    private void setPlaylistSafely(Playlist newPlaylist) {
        // Does nothing when the service or the new list is missing. A service without a list
        // simply receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the comparisons below.
                Playlist.prepare();
                // If the service still runs the list we had before, the new list is handed over
                // without index repair. If it runs some other list that is not the same as the new
                // one, the method returns and the service keeps its list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find where the service's current track sits in the new list. The service
                    // index is trusted only when its item equals the service's current item;
                    // otherwise the item is searched, first as an object, then by URI. For example
                    // a service at index 4 whose item is at 6 in the new list makes the new list
                    // current at 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Copies the service's player state onto the new list before the hand-over.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text and duration 0 (LENGTH_SHORT); later calls change
                // its text and show it again.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means "derive it": the primary color of the toolbar theme becomes the text color. If that
     * theme attribute does not resolve (0), the previous text color stays. The tint is the theme's
     * accent color, with the text color as its fallback. Play, pause, stop, title and time all
     * take the text color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarTextColor = color;
            }
        } else {
            this.toolbarTextColor = color;
        }
        this.toolbarTintColor = this.toolbarTextColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.toolbarTextColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarTextColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarTextColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a list, a valid item, not a live stream, and for
     * ringtones (type 1) a phone radio. Each failure shows a long toast (length 1). When all pass,
     * the item, the list folder and the type go to SetRingtoneService, which answers with the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
    }

    /**
     * Looks the label up lazily and ignores the text if the layout has no time view.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Sets our current index first so the list handed to the service already points at the chosen
     * track. Nothing is sent unless the adapter has an item at that index and the service exists.
     * The play intent carries the index; if the service is not bound yet, the same intent is used
     * to bind it.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi fetch the service's
            // now-playing text, because it sets the title only when this reference is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                // Flag 1 is BIND_AUTO_CREATE; the UI is refreshed from onServiceConnected once the
                // bind completes.
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText keeps the last title so it can be saved with the instance state and checked
     * against the no-track text.
     */
    private void setTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 have names; any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            default:
                if (ringtoneType == 4) {
                    return getString(R.string.alarm_sound);
                }
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a seed list with the saved shuffle mode and repeat off, and registers it as the
     * manager's current list. It then starts EXPAND with the four resource array ids and asks for
     * a save afterwards. The spinner is shown until a PLAYLIST_EXPANDED or ERROR broadcast hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94197_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio94197/radio_playlist_462573_504518_94197";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio94197_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94197_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94197_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94197_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94197_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94197_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the list into it, then
     * restores the saved scroll position. Auto-play needs both a list and a service. When the
     * service is missing, the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio94197));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Deferred auto-play runs only when the service is stopped, or paused on a
                // different playlist. In every other case the request is dropped, so ongoing
                // playback of this list is not restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    // Nothing was requested, so the method returns before the flag is cleared.
                    return;
                }
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE, separate from the getPreferences(0) file
     * that holds the list position and belongs to this activity alone.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", 0);
    }

    /**
     * The saved name wins; without one the mode comes from our list, then the service, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first visible row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0. With a list it
     * also stores the player state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Stops blinking and shows the label at once.
     */
    private void showTimeCurrent() {
        // Requires both the timer and the view, so a label never found stays untouched.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Gate for all service-driven UI: true only when our list is the same as the one the service
     * plays.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 no runtime grant exists for system settings, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fetches the seek bar lazily, zeroes it, and sets the label to "0:00".
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasPhoneService() {
        // A null manager counts as having a phone. Otherwise only PHONE_TYPE_NONE (0) means no
        // phone, which blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only and every other state count as not
        // mounted.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress spinner. If the item does not
     * exist yet, progressStarted records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.progressStarted = startLater;
    }

    /**
     * Also clears progressStarted, so a menu rebuilt later does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    private void onPlaybackPaused() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    void updatePlaybackUi() {
        // Does nothing unless the service plays our list. With a track, the title is filled only
        // after its view reference was dropped, and the time is shown with -1 as "0:00". While
        // playing, any queued poll is removed before one is posted, so only one once-a-second
        // chain runs.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Registers our list as the manager's current list before starting SAVE, because the manager
     * saves that registered list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94197.PlaylistManager.action.SAVE", null, this, Radio94197_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94197_playlist.json");
        Radio94197_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions from the adapter are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94197_activity_title);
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
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestWriteSettingsPermission used. With the grant present and both
        // pending values set, the storage permission step runs next; a refusal clears the pair.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    applySoundWithPermission(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands our list to the service and starts at its current index, or 0 without a list.
        // Pause and stop just send the action. Previous and next go to the service when it plays
        // our list; otherwise only our list's index moves and the rows are redrawn to show it.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the list, so it flips whatever
                // getPlaylistMode would report.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF; each click steps OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * itemId is the list position and the group selects the action, both as set in
     * onCreateItemContextMenu; an itemId of -1 goes to the superclass. Group 6 is handled first and
     * always consumes the event. Unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The info lookup itself starts in onPrepareDialog for dialog 3, which reads pendingItem,
        // so the field must be set before showDialog.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 check write-settings access first, then storage permission, before the
        // sound is set.
        switch (groupId) {
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // Shares the item's line as plain text through ACTION_SEND, falling
                            // back to the station name when the built text is empty.
                            String nowPlayingText = buildNowPlayingText(item);
                            String shareText = nowPlayingText.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : nowPlayingText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Downloads the item, then plays it. Live streams and non-downloadable items are
                // skipped.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // RequestCodes.next gives each PendingIntent its own request code, so the
                        // play and reload intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94197_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent that reloads this station's
                        // saved list, together with the list id and manager prefix.
                        Intent loadIntent = Radio94197_PlaylistManager.createLoadIntent(this, "Radio94197_playlist.json");
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with autoplay set carries the play PendingIntent.
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without autoplay, through the bound service or a DOWNLOAD intent.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // 14 and 15 both just play the selected position.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the selected row is the service's current track
                // on our list.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Resets saved progress to 0. For the service's current track it also resets
                // playback; other rows only need the cache service. Rows are redrawn only if
                // something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file, through the bound service or with a DELETE intent.
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio94197_activity_title);
        // Inflates the radio controls into the stub; setInflatedId(-1) (View.NO_ID) keeps the
        // inflated layout's own id. A failed inflate hides the stub (8, GONE).
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Only the initial -1 is replaced, so a value already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when the info dialog was showing or a lookup was under way
            // at save time.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Put the previous title back on screen at once.
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // True only on a fresh start (no bundle) that did not come from the notification.
        this.autoPlayPending = bundle == null && !fromNotification;
        // If the manager is idle, an expandable list is requested from the saved file: normally
        // with a one-day maximum age, with 0 when track info is involved. A fixed list is built
        // straight from the resource arrays and shown at once.
        if (!Radio94197_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94197_track_types, R.array.Radio94197_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                loadPlaylist(!this.trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio94197/radio_playlist_462573_504518_94197";
                Playlist.PlaylistExpander fromResources = playlistExpander.withResources(this, R.array.Radio94197_track_files, R.array.Radio94197_track_titles, R.array.Radio94197_track_descriptions, R.array.Radio94197_track_types);
                fromResources.source = Playlist.PlaylistSource.AUTOMATIC;
                fromResources.shuffleMode = getPlaylistMode();
                fromResources.repeatMode = Playlist.RepeatMode.OFF;
                fromResources.ownerClassName = getClass().getName();
                this.playlist = fromResources.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so this activity only waits for its broadcast. A fresh
            // start recomputes the expandable flag, which doubles as the refresh flag, and an
            // expansion in progress shows the spinner.
            if (bundle == null) {
                this.refreshPending = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94197_track_types, R.array.Radio94197_track_files);
            }
            if (Radio94197_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so hardware volume keys change media volume here.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the controls take their colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio94197.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio94197.this.trackInfoShowing = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio94197.this.pendingTask != null) {
                            Radio94197.this.pendingTask.cancel(true);
                            Radio94197.this.pendingTask = null;
                            Radio94197.this.pendingItem = null;
                            Radio94197.this.removeDialog(3);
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference is dropped so no later
        // callback uses it.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so refreshList can scroll back to it
                // after the new list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a service track, the now-playing text is used unless it is the no-track
                // placeholder, and a shareable URI is appended. Otherwise our current item's line
                // is used, and when the text is empty the station name is.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle items report unhandled, so the superclass also sees them after the mode
            // changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go on to the superclass.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the position current for refreshList after a reload.
        saveListPosition();
        this.resumedFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the five sections (heading, line, text) is shown only when its string is
            // non-empty and hidden with GONE (8) otherwise; a missing title shows the no-title
            // text.
            if (this.trackInfoShowing && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved offset is applied in a post, after the text has been laid out
                        // and can scroll that far.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio94197.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingItem. Live streams query the stream server's
            // status, assets are read through a file descriptor, and everything else is fetched by
            // URI. With no pending item, dialog 3 is removed and a toast says no track info came.
            final AudioItem audioItem = this.pendingItem;
            // Marks the lookup as pending before starting the task, so the cancel listener and
            // onDestroy can cancel it.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio94197_ShoutcastInfoListener(this, audioItem));
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoListener trackInfoListener = new Radio94197_TrackInfoLoadedListener(this, audioItem);
                // Asset tracks are opened from the playlist folder, or from the asset root when
                // the folder is null or empty. For example folder "f" and URI "a.mp3" open
                // "f/a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio94197_ShowTrackInfoTask(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                this.pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Radio94197_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from applySoundWithPermission. An empty grant array means the
        // prompt was dismissed, and 0 is PERMISSION_GRANTED. The pending pair is cleared
        // afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is refreshed by status: EXPANDED expands it again, and SAVED reloads
        // it with the one-day age limit.
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94197_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being handed over to the next instance.
        this.resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only while a lookup runs, and its presence is what onCreate
        // tests.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        // The scroll offset is read only while the dialog shows; otherwise the last stored value
        // is saved.
        if (this.trackInfoShowing && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.storedMode = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with player type 3 (flag 1, BIND_AUTO_CREATE). The binding
        // flag blocks a second bind while the first is still pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, 1);
        }
        // Each receiver is registered at most once per start; onStop unregisters it and sets it to
        // null, so the next onStart registers it again.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // If the service is already bound, this refreshes the controls without waiting for a
        // broadcast.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio94197_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding only happens when bound; both flags are reset so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Removing the poll from both views stops the once-a-second chain, whichever view it was
        // posted on.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.progressBar != null) {
            this.progressBar.removeCallbacks(this.progressRunnable);
        }
        // Dropping the view references forces fresh lookups after restart; the null title view
        // also makes updatePlaybackUi refill the title.
        this.trackTitleView = null;
        this.progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color was supplied, so only the text color is applied.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends.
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
     * Handles the manager's answers. LOADED adopts the list, syncs it with the service, shows it
     * and saves it. NOT_LOADED falls back to expanding from resources. EXPANDED adopts the list
     * like LOADED without saving and hides the spinner. ERROR hides the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Compares with the list we held before the new one replaces it: a service on some
                // other station's list is not taken over.
                if (Radio94197.this.audioService == null
                        || (Radio94197.this.audioService.getPlaylist() != null && !Radio94197.this.audioService.getPlaylist().isSameAs(Radio94197.this.playlist))) {
                    attachToService = false;
                }
                // A loaded list always starts with repeat off and the saved shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio94197.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio94197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio94197.this.playlist = loadedPlaylist;
                    Radio94197.this.playlist.repeatMode = repeatMode;
                    Radio94197.this.playlist.shuffleMode = shuffleMode;
                    Radio94197.this.setPlaylistSafely(Radio94197.this.playlist);
                    Radio94197.this.refreshList();
                    // The save writes back the list with the modes just applied.
                    Radio94197.this.savePlaylist();
                    if (attachToService) {
                        Radio94197.this.audioService.setPlaylist(Radio94197.this.playlist);
                        Radio94197.this.audioService.playerType = 3;
                    }
                    Radio94197.this.updatePlaybackUi();
                    if (Radio94197.this.audioService != null && Radio94197.this.isPlayingCurrentPlaylist()
                            && Radio94197.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio94197.this.onPlaybackPaused();
                    }
                }
                return;
            }
            if ("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio94197.this.expandPlaylist();
                return;
            }
            if ("com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Radio94197.this.audioService == null
                        || (Radio94197.this.audioService.getPlaylist() != null && !Radio94197.this.audioService.getPlaylist().isSameAs(Radio94197.this.playlist))) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio94197.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio94197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio94197.this.playlist = loadedPlaylist;
                    Radio94197.this.playlist.repeatMode = repeatMode;
                    Radio94197.this.playlist.shuffleMode = shuffleMode;
                    Radio94197.this.setPlaylistSafely(Radio94197.this.playlist);
                    Radio94197.this.refreshList();
                    if (attachToService) {
                        Radio94197.this.audioService.setPlaylist(Radio94197.this.playlist);
                        Radio94197.this.audioService.playerType = 3;
                    }
                }
                Radio94197.this.hideRefreshItem();
                return;
            }
            if (!"com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galravik.californiaradio.Radio94197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio94197.this.hideRefreshItem();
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
     * Drops every event unless the service plays our list, so another station's playback never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio94197.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and pause button and zeroes the time. Stopped
                // resets progress, shows play and blanks the title unless it is the no-track text.
                // Playing refreshes the UI and restarts the poll. Paused shows play and starts
                // blinking. Rows are redrawn for every state.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (Radio94197.this.audioService != null) {
                            Radio94197.this.setTitleText(Radio94197.this.audioService.getNowPlayingText());
                        }
                        Radio94197.this.updatePlayPauseButtons(true);
                        Radio94197.this.showTimeCurrent();
                        if (Radio94197.this.progressBar != null) {
                            Radio94197.this.progressBar.setProgress(0);
                        }
                        Radio94197.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio94197.this.resetProgress();
                        Radio94197.this.updatePlayPauseButtons(false);
                        Radio94197.this.showTimeCurrent();
                        if (Radio94197.this.statusText != null
                                && !Radio94197.this.statusText.equals(Radio94197.this.getString(R.string.no_track))) {
                            Radio94197.this.setTitleText("");
                        }
                        break;
                    case Playing:
                        Radio94197.this.updatePlaybackUi();
                        Radio94197.this.updatePlayPauseButtons(true);
                        Radio94197.this.showTimeCurrent();
                        break;
                    case Paused:
                        Radio94197.this.updatePlayPauseButtons(false);
                        Radio94197.this.onPlaybackPaused();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio94197.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio94197.this.progressBar != null) {
                    // The seek position comes with the broadcast, 0 if absent, and updates the bar
                    // when there is one and the label always.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    Radio94197.this.progressBar.setProgress(position);
                    Radio94197.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                Radio94197.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. A non-empty text is blanked when the
                // service is stopped and the current title is not the no-track text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio94197.this.audioService != null && Radio94197.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio94197.this.statusText != null
                            && !Radio94197.this.statusText.equals(Radio94197.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio94197.this.getString(R.string.no_track);
                }
                Radio94197.this.setTitleText(nowPlaying);
                return;
            }
            if (!"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio94197.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache entries of the playlist in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask {
        Radio94197 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.owner.cacheService != null) {
                // isCachingEnabled is stored as isAutoRemove. A flagged entry keeps its flag only
                // when this is on and its file exists. A DOWNLOADED entry is flagged under the
                // same condition, otherwise reset to NONE.
                boolean isAutoRemove = CachePreferences.isCachingEnabled();
                boolean isAutoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    // Without a match, AudioItem.empty() stands for the current item, so no row is
                    // treated as the one playing.
                    boolean matches = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    changed = false;
                    // Cancellation is checked on every iteration, so cancel(true) from onStop
                    // stops the loop at the next item.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameAs = audioItem.isSameAs(currentItem);
                            if (this.owner.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(isAutoRemove && this.owner.isCachedFileExisting(cacheItem.fileName))) {
                                        this.owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isAutoRemove && this.owner.isCachedFileExisting(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on,
                                // except live streams and items that cannot be downloaded; this
                                // alone does not set changed. Other rows still marked PLAYING or
                                // STREAMING become STOPPED.
                                if (isAutoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.owner.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isSameAs)) {
                                    this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other state its entry is left as it
                            // is.
                            if (matches && isSameAs) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = this.owner.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.owner.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service only the flag and DOWNLOADED entries are reconciled; the
                    // same keep-flag rule applies.
                    int size = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.owner.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (isAutoRemove && this.owner.isCachedFileExisting(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isAutoRemove && this.owner.isCachedFileExisting(cacheItem.fileName)) {
                                        this.owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            // The result is boxed to Boolean and handed to onPostExecute on the main thread.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
