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
 * Acts as its own click listener for the play, pause and stop buttons and as the PlaylistAdapter's
 * item-click and context-menu listener; refreshList passes this activity to the adapter for all
 * three roles, so row taps arrive in onItemClick and long presses in onCreateItemContextMenu with
 * the row position.
 */
public class Radio94199 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it, with the key "material", whether a
     * parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last major swatch colour other than -1 from onToolbarSwatchReady, painted as the background
     * of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found; it is saved
     * as "StatusText", restored in onCreate, and compared with R.string.no_track to decide whether
     * a stop should blank the title.
     */
    private String statusText;
    /**
     * Filled in onServiceConnected from the binder and set to null in onDestroy; nearly every use
     * checks it for null, because clicks and broadcasts can arrive before the connection or after
     * destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * While this is null, the download and delete context actions send intents to
     * AudioCacheService instead of calling it, and the cancel action does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running sync stops checking items once the screen is
     * hidden.
     */
    private Radio94199.CacheSyncTask cacheSyncTask;
    /**
     * Root view of dialog 2, inflated each time onCreateDialog builds that dialog; onPrepareDialog
     * fills its sections and onSaveInstanceState reads its ScrollView offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; captured in onSaveInstanceState while the dialog
     * shows, restored by a posted scrollTo in onPrepareDialog, and reset to 0 whenever new info is
     * shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of dialog 2, filled by setTrackInfo or the track-info helpers and
     * saved one by one across recreation; a null or empty value hides that section's heading, rule
     * and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a lookup is
     * pending, so onSaveInstanceState stores it and onCreate treats the lookup as still pending
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared once results are shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; when they are equal, the stream lookup is
     * skipped and empty info is shown. Saved under "LastBad7Html". Being volatile, every read sees
     * the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * manager service; the list then comes from Radio94199_PlaylistManager, onStop saves it, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both the playlist and the service are ready; true only
     * on a fresh launch that did not come from a notification, and cleared by whichever of
     * onServiceConnected or refreshList handles it first.
     */
    private boolean playOnStart;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded is true; expanding its action view is how
     * refresh progress is shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * shows it then; it is saved across recreation, so a rotation during expansion keeps the
     * progress visible.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment dialog 2 is shown until OK or cancel closes it; saved across
     * recreation, and while it is set onCreate loads the playlist with a max age of 0 instead of
     * one day.
     */
    boolean showingTrackInfo;
    /**
     * The screen's current list. When the service already holds the same list, onServiceConnected
     * swaps this field for the service's instance, so both share one current index and player
     * state.
     */
    private Playlist playlist;
    /**
     * Cleared together with audioCacheBound when the cache service disconnects.
     */
    private AudioCacheApi activeTask;
    /**
     * These views are looked up lazily through findViewById; seekBar and trackTitleView are set to
     * null in onStop (trackTitleView also in playTrack), so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the value from StationNames.getDefaultIndex once onCreate runs, -1 before that; both
     * share actions pass it to StationNames.getName to build the fallback text.
     */
    int accentColor = -1;
    /**
     * Kind of sound request waiting on a permission flow: 1 ringtone, 2 notification sound, 3
     * alarm sound, -1 none. It doubles as the permission request code and is reset to -1 with
     * pendingTrackIndex after every outcome.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row the pending sound request applies to, -1 when nothing is pending;
     * onActivityResult continues only when both pending fields are set.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Colour applied to the playback controls; applyThemeColors replaces it, and the starting
     * value remains only while no toolbar theme colour has been found.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * audioServiceBound becomes true in onServiceConnected; audioServiceBinding is set as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending; onStop
     * clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These three gate the ringtone, notification and alarm entries in the row context menu and
     * the matching actions in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    /**
     * shareAllowed gates the share action on a row; shareVisible decides whether the share item
     * stays in the options menu.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the next blinker tick gives the time view; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, from the launch intent's "AutoPlayTrack" extra; -1 means none. It
     * takes precedence over playOnStart and is cleared after a single attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService, bound in onStart with the START action and in playTrack when no
     * binding exists yet.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Keeps the service reference, refreshes the controls, resumes the pause blink, reconciles
        // the screen's list with the service's list, then runs the one-time auto-play check.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's serviceRef can yield null; the steps below check audioService before
            // use, though the bound flag is set either way.
            Radio94199.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio94199.this.audioServiceBound = true;
            // Runs before any playlist check, so the controls reflect the service even while the
            // playlist is still loading.
            Radio94199.this.updatePlaybackUi();
            if (Radio94199.this.audioService != null && Radio94199.this.isPlayingThisPlaylist()
                    && Radio94199.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // Blinking the time view marks a paused track from this list, as the Paused
                // broadcast does.
                Radio94199.this.startBlinking();
            }
            // When the playlist has not arrived yet this whole block is skipped; the playlist
            // broadcast later goes through syncServicePlaylist and refreshList instead.
            if (Radio94199.this.playlist != null && Radio94199.this.audioService != null) {
                Playlist svcList = Radio94199.this.audioService.getPlaylist();
                if (svcList != null && svcList.size() != 0) {
                    // Same list: the activity adopts the service's instance and points the adapter
                    // at it, so row highlights follow the service's current index. A different
                    // non-empty list in the service is left in place.
                    if (Radio94199.this.playlist.isSameAs(svcList)) {
                        Radio94199.this.playlist = svcList;
                        // The value 3 is set on the service everywhere this screen hands it a
                        // list, and is also sent as the PLAYER_TYPE extra.
                        Radio94199.this.audioService.playerType = 3;
                        Radio94199.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio94199.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives this screen's list.
                    Radio94199.this.audioService.setPlaylist(Radio94199.this.playlist);
                    Radio94199.this.audioService.playerType = 3;
                    Radio94199.this.audioService.setAutoStart(false);
                }
                // A requested track wins over play-on-start. Both are cleared so a later reconnect
                // does not start playback again. If the playlist is still loading, this block is
                // skipped and refreshList acts on the same flags once the list arrives. As in
                // refreshList, playback starts only when the service is stopped, or paused on some
                // other list; the flags are cleared either way.
                boolean isCurrentList = Radio94199.this.playlist.isSameAs(Radio94199.this.audioService.getPlaylist());
                boolean canAutoPlay = Radio94199.this.audioService.isStopped()
                        || Radio94199.this.audioService.isPaused() && !isCurrentList;
                if (Radio94199.this.autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        Radio94199.this.playTrack(Radio94199.this.autoPlayTrack);
                    }
                    Radio94199.this.autoPlayTrack = -1;
                    Radio94199.this.playOnStart = false;
                    return;
                }
                if (Radio94199.this.playOnStart) {
                    if (canAutoPlay) {
                        Radio94199.this.playTrack(0);
                    }
                    Radio94199.this.playOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio94199.this.audioServiceBound = false;
        }
    };
    /**
     * Receives the cache service; while audioCacheService is null, cache actions go through
     * intents instead.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // On every connect the active cache file is chosen first, and only then is mergeAndDelete
        // called with this screen's own cache file name.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio94199.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio94199.this.audioCacheBound = true;
            Radio94199.this.audioCacheService.setActiveFile("audio_cache.dat");
            Radio94199.this.audioCacheService.mergeAndDelete("Radio94199_cache.dat");
        }

        // Clears the bound flag and activeTask; audioCacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio94199.this.audioCacheBound = false;
            Radio94199.this.activeTask = null;
        }
    };
    /**
     * The timer runs this runnable repeatedly between start and stop; each tick applies
     * blinkVisible and flips it. Example: with the flag false the view is hidden and the flag
     * becomes true, so the next tick shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio94199.this.timeCurrentView != null) {
                Radio94199.this.timeCurrentView.setVisibility(Radio94199.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio94199.this.blinkVisible = !Radio94199.this.blinkVisible;
            }
        }
    });
    /**
     * Shows the position once, then reposts itself every 1000 ms for as long as the service
     * reports playing, so the chain ends by itself on pause or stop. It posts on the seek bar when
     * one exists and otherwise on the time view, which is why onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio94199.this.audioService != null) {
                int pos;
                if (Radio94199.this.seekBar != null) {
                    pos = Radio94199.this.audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads "0:00".
                    if (pos != -1) {
                        Radio94199.this.seekBar.setProgress(pos);
                        Radio94199.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio94199.this.seekBar.setProgress(pos);
                        Radio94199.this.setTimeText("0:00");
                    }
                    if (Radio94199.this.audioService.isPlaying()) {
                        Radio94199.this.seekBar.postDelayed(Radio94199.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                pos = Radio94199.this.audioService.getPosition();
                if (pos != -1) {
                    Radio94199.this.setTimeText(TimeFormatter.format(pos));
                } else {
                    Radio94199.this.setTimeText("0:00");
                }
                if (Radio94199.this.audioService.isPlaying()) {
                    Radio94199.this.timeCurrentView.postDelayed(Radio94199.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item. The title gets whichever of artist, album and year
     * are present, comma-separated in parentheses, and a shareable uri is appended after a space.
     * With no title the uri alone is used, and a null item gives an empty part. Example: title
     * "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". The result is always
     * formatted through R.string.listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                // Parentheses are added only when at least one of the three is non-empty, so a
                // bare title never gets "()".
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasArtist) {
                        itemTitle = itemTitle + itemArtist;
                        if (hasAlbum) {
                            itemTitle = itemTitle + ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle = itemTitle + itemAlbum;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + itemYear;
                    }
                    itemTitle = itemTitle + ")";
                }
                title = itemTitle;
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    title = itemTitle + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then either acts at once or starts a permission flow. Without the
     * storage permission, if Android wants a rationale, the confirm dialog explains first and its
     * OK requests the permission; otherwise the request is made directly. In both cases the
     * pending fields stay set for onRequestPermissionsResult. With the permission granted, request
     * codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private void runWithStoragePermission(int requestCode, int pos) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = pos;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission has not
        // been granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; cancel, and any
                            // other value, clear the pending request.
                            case -2:
                                Radio94199.this.pendingPermissionType = -1;
                                Radio94199.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The pending type is used as the request code, so
                                // onRequestPermissionsResult can switch on it to pick the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio94199.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio94199.this.pendingPermissionType);
                                return;
                            default:
                                Radio94199.this.pendingPermissionType = -1;
                                Radio94199.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio94199.this.pendingPermissionType = -1;
                        Radio94199.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Returns with the pending fields still set; the result callback reads
            // pendingTrackIndex and clears both afterwards.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Example: request code 3 with row 5 becomes setAsRingtone(5, 4), the alarm type; any
        // other code does nothing.
        switch (requestCode) {
            case 1:
                setAsRingtone(pos, 1);
                break;
            case 2:
                setAsRingtone(pos, 2);
                break;
            case 3:
                setAsRingtone(pos, 4);
                break;
            default:
                break;
        }
        // Cleared here only after a direct call; the dialog and permission paths clear them in
        // their own callbacks.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Callers pass one day in milliseconds
     * (86400000) or 0 as the maximum age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94199.PlaylistManager.action.LOAD", null, this, Radio94199_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94199_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Clears the pending lookup at once so it is no longer saved, then posts the dialog work to
     * handler so it runs on the UI thread whichever thread calls this. The posted step removes
     * progress dialog 3 so the next lookup rebuilds it, fills the fields, scrolls to the top and
     * shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio94199.this.removeDialog(3);
                    Radio94199.this.setTrackInfo(item, trackInfo);
                    Radio94199.this.trackInfoScrollY = 0;
                    Radio94199.this.showingTrackInfo = true;
                    Radio94199.this.showDialog(2);
                    Radio94199.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Called by the track-info helpers right after dialog 3 is removed: the lookup is finished, so
     * onSaveInstanceState no longer records it.
     */
    void clearTrackInfoLookup() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Called by the track-info helpers after they set the fields: the new info starts at the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on both the screen's list and the service's list, which may be different
     * objects, then stores its name under "PLAYLIST_MODE" with a synchronous commit so
     * getPlaybackOrder and later loads see it. A null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist svcList;
        if (this.audioService != null) {
            svcList = this.audioService.getPlaylist();
        } else {
            svcList = null;
        }
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the service through its setter and the screen's list directly, and stores the name
     * under "REPEAT_MODE". Playlists that arrive from the manager are given OFF by
     * PlaylistManagerReceiver, whatever is stored here.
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

    /**
     * ShoutcastInfo.empty() is compared by reference, and null is handled the same way: the title
     * comes from the item alone and there is no stats block. Otherwise a non-empty song title is
     * added after a blank line, e.g. "Jazz" + line + line + "Song X". Artist, album and year
     * are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo trackInfo) {
        String trackStatsDescription;
        if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
            String line = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + line + line + trackInfo.getSongTitle() : item.title;
            // Five lines joined by the line separator: online or offline (status 0 counts as
            // offline), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            trackStatsDescription = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(line)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(line)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(line)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(line)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            trackStatsDescription = "";
        }
        this.trackInfoShoutcast = trackStatsDescription;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item whether or not stream info exists.
        this.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and taps outside, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onConfirmListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onConfirmListener).setNegativeButton(android.R.string.cancel, onConfirmListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the service reports playing and holds this screen's list; in every
     * other case play shows and pause is gone. Both buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or no file name; otherwise checks whether a file exists
     * at the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri and for the one uri held in lastBadHtml; every other uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Records the request, then explains why the system write-settings screen is needed. OK opens
     * that screen for this package with request code 50; onActivityResult re-checks access and
     * continues into runWithStoragePermission with the saved values. Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos) {
        this.pendingPermissionType = requestCode;
        this.pendingTrackIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio94199.this.pendingPermissionType = -1;
                        Radio94199.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                        Radio94199.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio94199.this.pendingPermissionType = -1;
                        Radio94199.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio94199.this.pendingPermissionType = -1;
                Radio94199.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the newly loaded playlist to the audio service, keeping the current track position when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list; a service with no list simply receives the
        // new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentList = this.audioService.getPlaylist();
            if (currentList != null) {
                // Playlist.prepare() is called before matches is consulted.
                Playlist.prepare();
                // When the service's list matches this screen's current list object, the index
                // search is skipped and only the player state is copied before the hand-over.
                if (!currentList.matches((Object) this.playlist)) {
                    // A service busy with an unrelated list keeps it, and the new list is not
                    // handed over.
                    if (!currentList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if its item there is the one
                    // the service is playing; otherwise the playing item is searched in the new
                    // list, first as an item and then by uri. Example: playing item at index 4 of
                    // the old list and at index 6 of the new one gives setCurrentIndex(6).
                    int idx = currentList.getCurrentIndex();
                    if (idx == -1 || !AudioItem.areSame(currentList.getItem(idx), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            idx = newPlaylist.indexOf(currentItem);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copies the service's player state so row indicators in the new list match what
                // is playing.
                newPlaylist.playerState = this.audioService.getPlayerState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and short
     * duration (0), then given each message in turn.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means take the toolbar theme's primary colour; any other value is used as given. The
     * accent colour is then derived from the same theme, with the chosen colour as fallback. Play,
     * pause and stop icons are tinted with SRC_IN, which keeps each icon's shape but replaces its
     * colour, and the title and time text take the same colour.
     */
    private void applyThemeColors(int defMainColor) {
        if (defMainColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            // With -1 passed and no toolbar theme attribute, toolbarColor keeps its previous
            // value.
            if (toolbarTheme != 0) {
                defMainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = defMainColor;
            }
        } else {
            this.toolbarColor = defMainColor;
        }
        this.toolbarAccentColor = this.toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and for type 1 a phone radio. The first failed check shows a long toast and stops.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type, and its
     * RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem ringtoneItem;
                if (this.playlist.isValidIndex(index)) {
                    ringtoneItem = this.playlist.getItem(index);
                } else {
                    ringtoneItem = null;
                }
                if (ringtoneItem != null) {
                    // Live streams are refused for every sound type, with the type's name in the
                    // message.
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 1).show();
                        return;
                    }
                    // A device without a phone radio refuses only the ringtone type; notification
                    // and alarm sounds still go through.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        // The toast names the refused type through getRingtoneTypeName.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 1).show();
    }

    /**
     * Looks the time view up on first use and does nothing if the layout has no such view.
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
     * Makes the row current in the screen's list; then, when the adapter has an item there and the
     * service exists, hands the list to the service and sends the play action with TRACK_INDEX.
     * Without a binding it binds now and onServiceConnected refreshes the controls; with one it
     * refreshes at once. Without a service only the current index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // playlistView must already be set; onCreate assigns it before any row can be tapped.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackUi sets the title only when this is null, so clearing it makes the
            // next refresh show the new track's text.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.audioServiceBinding = true;
                bindService(intent, this.audioServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other type throws IllegalArgumentException, so callers must
     * pass one of the values runWithStoragePermission or onRequestPermissionsResult produce.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores a playlist descriptor as the manager's current playlist before sending EXPAND, so it
     * is in place when the service handles the intent: resource path, automatic source, the saved
     * shuffle order and repeat OFF. The intent names the four resource arrays and the JSON file
     * and asks for a save after expanding. Refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94199_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94199/radio_playlist_462573_504518_94199";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio94199_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94199_track_files);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94199_track_titles);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94199_track_descriptions);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94199_track_types);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94199_playlist.json");
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * swap the list into the existing adapter. Scroll position is restored next. With both a list
     * and a service present, the same one-time auto-play check as in onServiceConnected runs; if
     * either is absent, autoPlayTrack and playOnStart stay set for the later callback.
     */
    private void refreshList() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio94199));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean isCurrentList;
            if (this.autoPlayTrack >= 0) {
                isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Example: a stopped service starts playback; paused on this same list does not,
                // so a pause the user chose survives a reload; paused on another list does start.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentList) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the flags are left as they are.
                if (!this.playOnStart) {
                    return;
                }
                isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrentList) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, whether or not playback started.
            this.playOnStart = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file name is fixed, so shuffle and repeat settings are shared
     * with any code that opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", 0);
    }

    /**
     * Stored preference first; otherwise the screen's list, then the service, then SEQUENTIAL.
     * Enum.valueOf throws on a name that is not a ShuffleMode constant; setShuffleMode writes
     * name(), which round-trips.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = getPrefs();
        String savedName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode savedMode = savedName != null ? Playlist.ShuffleMode.valueOf(savedName) : null;
        if (savedMode == null) {
            if (this.playlist != null) {
                savedMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                savedMode = this.audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * getPreferences is private to this activity; a missing "listIndex" scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(0);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), plus the
     * list's player state name and current index. Does nothing without a layout manager.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores visibility after stopping, since the last tick may have left the time hidden;
     * requires the time view to have been found.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever the service holds the same list as this screen, whether playing, paused or
     * stopped; a null service or list gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * From API 23, changing system settings needs Settings.System.canWrite; earlier versions are
     * treated as always allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sets the seek bar to 0 when it can be found, and sets "0:00" in every case.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A null manager counts as telephony present; phone type 0 (PHONE_TYPE_NONE) means the device
     * has no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Only the state "mounted" passes; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists its action view expands now; otherwise progressWhenReady records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Also clears any deferred request, so a later menu build does not show progress.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Does nothing unless the service holds this screen's list. With a track it sets the title
     * only if the view is not cached yet, shows the position or "0:00", and restarts the
     * once-a-second updater while playing; then it sets play or pause.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps at most one update pending, so repeated calls
                    // do not multiply the ticks.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The list is put in the manager's static slot before SAVE is sent, so the service saves this
     * screen's current list.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galravik.californiaradio.Radio94199.PlaylistManager.action.SAVE", null, this, Radio94199_PlaylistManager.class);
        intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94199_playlist.json");
        Radio94199_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row plays.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row, which onContextItemSelected
     * reads back. The header uses the item's title, track info is offered only for a non-null
     * item, and ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem contextItem = this.playlist.getItem(pos);
            if (contextItem != null) {
                menu.setHeaderTitle(contextItem.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94199_activity_title);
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

    /**
     * Uses the checker shared by all instances.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only request 50, from the write-settings screen: if writing is now allowed and a
     * request is pending, the storage permission step follows; otherwise the pending request is
     * dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    runWithStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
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
     * Play hands the service this screen's list and sends the play action with the current index,
     * or 0 without a list. Pause and stop forward actions. Prev and next go through the service
     * when it holds this list; otherwise they only move the list's own current index and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
     * each time.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A null list or null mode counts as OFF, so the first tap then turns on
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                        ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 means the item did not come from the row menu, and it
     * goes to super. Groups 1 to 3 start a sound request, 4 shares, 6 opens track info, 11
     * downloads then plays, 12 downloads, 13 cancels, 14 and 15 play, 16 pauses, 17 stops, 18
     * resets progress, 19 deletes. Every listed group returns true; others go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem itemAt;
        switch (item.getGroupId()) {
            case 1:
                // Write-settings access comes first; without it the settings screen is requested,
                // and onActivityResult later continues into the storage permission step.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        runWithStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        itemAt = this.playlist.getItem(index);
                        if (itemAt != null) {
                            String listeningText = getListeningToText(itemAt);
                            // Falls back to the station name when the built text is empty.
                            if (listeningText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningText);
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
            case 6:
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(index);
                    if (itemAt != null) {
                        // Stored before showDialog(3), because onPrepareDialog reads it to start
                        // the lookup.
                        this.trackInfoItem = itemAt;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(index);
                    // Only downloadable items that are not live streams are handled; any other
                    // item is ignored without a message.
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep these PendingIntents
                        // distinct, since PendingIntent matching ignores extras and would
                        // otherwise reuse an earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = itemAt.title;
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94199_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        // The load intent for the JSON playlist travels inside the play intent as
                        // its own PendingIntent, with a separate request code.
                        Intent loadIntent = Radio94199_PlaylistManager.createLoadIntent(this, "Radio94199_playlist.json");
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // With a cache service the download starts through it directly;
                            // otherwise an explicit DOWNLOAD intent carries the uri, AUTOPLAY true
                            // and the play PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(itemAt.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", itemAt.uri);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(index);
                    if (itemAt != null && itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", itemAt.uri);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.audioCacheService.startDownload(itemAt.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    itemAt = this.playlist.getItem(index);
                    if (itemAt != null) {
                        this.audioCacheService.cancelDownload(itemAt.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row the service is currently on in this same
                // list; for any other row they do nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    // The current row also gets resetPlayback on the service; any other row only
                    // has its stored progress set to 0, which needs the cache service. The list is
                    // redrawn only if something was reset.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        }
                        progressReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    itemAt = this.playlist.getItem(index);
                    if (itemAt != null) {
                        // Without a cache service, a DELETE intent with the uri is sent instead.
                        if (this.audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", itemAt.uri);
                            startService(deleteIntent);
                        } else {
                            this.audioCacheService.deleteItem(itemAt.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control stub, wires the buttons and the list, restores saved fields and reads
     * launch extras, then obtains the playlist. If the manager is idle, an expandable list is
     * requested from it and any other list is built from resources and shown at once. If the
     * manager is already busy, the screen waits for its broadcast and shows refresh progress while
     * it expands. Volume stream, ads, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio94199_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            musicControlsStub.setInflatedId(-1);
            // The stub is hidden when inflation gives no view.
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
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
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Set only while still -1, so a value already assigned is kept.
        if (this.accentColor == -1) {
            this.accentColor = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A saved lookup item below also counts as pending when the playlist max age is
            // picked.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again only when one was stored.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        boolean launchedFromNotification;
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            launchedFromNotification = false;
        }
        // Example: a launcher start gives true; a recreation with saved state gives false; a
        // launch with "fromNotification" gives false, so returning from the notification does not
        // restart playback.
        this.playOnStart = savedInstanceState == null && !launchedFromNotification;
        if (!Radio94199_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94199_track_types, R.array.Radio94199_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is one day normally and 0 while track info is shown or pending.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio94199/radio_playlist_462573_504518_94199";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio94199_track_files,
                        R.array.Radio94199_track_titles, R.array.Radio94199_track_descriptions, R.array.Radio94199_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                // A non-expandable list is built here at once, and refreshList handles auto-play
                // if the service is already bound.
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh launch; after recreation the saved flags are kept.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94199_track_types, R.array.Radio94199_track_files);
            }
            // While expansion is running, refresh progress shows until PLAYLIST_EXPANDED or the
            // error broadcast.
            if (Radio94199_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means take the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown during
     * a lookup. Managed dialogs are built once and reused until removeDialog, so each path that
     * ends a lookup removes dialog 3 to get a fresh one next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both end the showing state, so the dialog is not restored
                        // after recreation.
                        Radio94199.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio94199.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the task, forgets the item so it is not saved, and
                        // removes the dialog, so the next showDialog(3) rebuilds it and
                        // onPrepareDialog starts a new lookup.
                        if (Radio94199.this.trackInfoTask != null) {
                            Radio94199.this.trackInfoTask.cancel(true);
                            Radio94199.this.trackInfoTask = null;
                            Radio94199.this.trackInfoItem = null;
                            Radio94199.this.removeDialog(3);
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

    /**
     * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept,
     * with progress shown if it was requested earlier, or removed along with the stored reference.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If showRefreshAction ran before the menu existed, it set progressWhenReady; honouring it
        // here expands the item now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and clears its item before the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and starts expansion. The repeat items need a list, or
     * they fall through to super. Share builds text from the service's now-playing text and
     * shareable uri, else from the list's current item, else from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                processed = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                    break;
                }
                processed = false;
                break;
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                // Example: no service track and no current index give listening_to with the
                // station name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, this.accentColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
            default:
                processed = false;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream stats and description shows its heading,
     * rule and text only when non-empty, and the title falls back to track_has_no_title. For
     * dialog 3 it starts the lookup that fits the item: StreamInfoTask for a live stream,
     * AssetInfoTask for a bundled asset, RemoteInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // the offset is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio94199.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml gets empty info at once instead
                    // of a new request.
                    if (isNewHtml(track.uri)) {
                        this.trackInfoItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio94199_ShoutcastInfoListener(this, track));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    // ShoutcastInfo.empty() makes setTrackInfo show only the item's own title and
                    // description.
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = track;
                TrackInfoListener callback2 = new Radio94199_TrackInfoLoadedListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback2);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = track.uri;
                        String assetsFolder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is relative to the playlist folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        String path = assetsFolder != null && !"".equals(assetsFolder) ? assetsFolder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // An unopenable asset still gets the dialog, with the item's title and
                        // description only.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio94199_ShowTrackInfoTask(this, track));
                        }
                        return;
                    }
                }
                // Neither a stream nor an asset: RemoteInfoTask reads the info from the item's
                // uri.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback2);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            if (this.handler != null) {
                // With no item there is nothing to fetch: the dialog is removed and a toast says
                // no track info came. Removal is posted because onPrepareDialog runs before the
                // dialog is shown.
                this.handler.post(new Radio94199_TrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 0 is PERMISSION_GRANTED; an empty grantResults, which Android gives when the request is
     * interrupted, counts as denied. Codes 1, 2 and 3 map to sound types 1, 2 and 4. The pending
     * request is cleared after every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is refreshed: status EXPANDED expands again, status SAVED reloads
     * with a one-day max age, and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Radio94199_PlaylistManager.getStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, the lookup item and the refresh flags under the keys onCreate
     * reads back. The scroll offset is taken from the live view only while dialog 2 shows;
     * otherwise no offset is saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with the START action unless a binding exists or is pending, then
     * registers the three local receivers, each only when it is not registered yet; onStop undoes
     * both. The final refresh does nothing until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.audioServiceBinding) {
            this.audioServiceBinding = true;
            Intent i = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(i, this.audioServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
            f.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            f.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            f.addAction("com.galravik.californiaradio.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, f);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, f);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.ERROR");
            f.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, f);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers, and removes the progress updater from both
     * views it may be queued on. Cached views are dropped so the next start looks them up again,
     * and refresh progress is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio94199_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioServiceBound) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 for the major swatch leaves the controls' background unchanged; the text swatch goes to
     * applyThemeColors, where -1 means use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int majorSwatchColor, int textSwatchColor) {
        if (majorSwatchColor != -1) {
            this.toolbarSwatchColor = majorSwatchColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's result and error broadcasts and returns without changing the
     * screen for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the screen's list with the manager's current one, give it repeat
     * OFF and the saved shuffle order, pass it to the service and redraw; LOADED also saves it and
     * refreshes the controls. NOT_LOADED falls back to expanding from resources. An ERROR with
     * status ERROR_EXPANDING hides refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wereTracksPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            if ("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the list is replaced, so it compares the service's list with the
                // old one; a service with no list counts as playing it. Example: a service holding
                // the old list gives true, and the new list is handed over again below.
                wereTracksPlaying = Radio94199.this.audioService != null && (Radio94199.this.audioService.getPlaylist() == null
                        || Radio94199.this.audioService.getPlaylist().isSameAs(Radio94199.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio94199.this.getPlaybackOrder();
                loadedPlaylist = Radio94199_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio94199.this.playlist = loadedPlaylist;
                    Radio94199.this.playlist.repeatMode = repeatMode;
                    Radio94199.this.playlist.shuffleMode = shuffleMode;
                    Radio94199.this.syncServicePlaylist(Radio94199.this.playlist);
                    Radio94199.this.refreshList();
                    Radio94199.this.savePlaylist();
                    if (wereTracksPlaying) {
                        // audioService is non-null here, since wereTracksPlaying requires it.
                        Radio94199.this.audioService.setPlaylist(Radio94199.this.playlist);
                        Radio94199.this.audioService.playerType = 3;
                    }
                    Radio94199.this.updatePlaybackUi();
                    if (Radio94199.this.audioService != null && Radio94199.this.isPlayingThisPlaylist()
                            && Radio94199.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        Radio94199.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is expanded again from the
                // resource arrays.
                Radio94199.this.expandPlaylist();
                return;
            }
            if ("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                wereTracksPlaying = Radio94199.this.audioService != null && (Radio94199.this.audioService.getPlaylist() == null
                        || Radio94199.this.audioService.getPlaylist().isSameAs(Radio94199.this.playlist));
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = Radio94199.this.getPlaybackOrder();
                loadedPlaylist = Radio94199_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio94199.this.playlist = loadedPlaylist;
                    Radio94199.this.playlist.repeatMode = repeatMode;
                    Radio94199.this.playlist.shuffleMode = shuffleMode;
                    Radio94199.this.syncServicePlaylist(Radio94199.this.playlist);
                    Radio94199.this.refreshList();
                    if (wereTracksPlaying) {
                        Radio94199.this.audioService.setPlaylist(Radio94199.this.playlist);
                        Radio94199.this.audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                Radio94199.this.hideRefreshAction();
                return;
            }
            if ("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // A finished save needs no change on screen.
                return;
            }
            if ("com.galravik.californiaradio.Radio94199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on a name that is not a constant; only
                    // ERROR_EXPANDING changes the screen.
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio94199.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Empty receiver: any broadcast it gets is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list. State changes update
     * buttons, blinking, seek bar and title, then redraw the rows; POSITION_CHANGED moves the seek
     * bar and time; NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio94199.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing shows pause early, stops blinking and zeroes the position before
                    // playback begins.
                    case Preparing:
                        if (Radio94199.this.audioService != null) {
                            Radio94199.this.setTrackTitle(Radio94199.this.audioService.getNowPlayingText());
                        }
                        Radio94199.this.updatePlayPauseButtons(true);
                        Radio94199.this.stopBlinking();
                        if (Radio94199.this.seekBar != null) {
                            Radio94199.this.seekBar.setProgress(0);
                        }
                        Radio94199.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio94199.this.resetSeekBar();
                        Radio94199.this.updatePlayPauseButtons(false);
                        Radio94199.this.stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (Radio94199.this.statusText != null && !Radio94199.this.statusText.equals(Radio94199.this.getString(R.string.no_track))) {
                            Radio94199.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio94199.this.updatePlaybackUi();
                        Radio94199.this.updatePlayPauseButtons(true);
                        Radio94199.this.stopBlinking();
                        break;
                    case Paused:
                        Radio94199.this.updatePlayPauseButtons(false);
                        Radio94199.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so per-row indicators follow the player.
                RecyclerView.Adapter adapter = Radio94199.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio94199.this.seekBar != null) {
                    // A missing extra is read as position 0.
                    int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    Radio94199.this.seekBar.setProgress(seekPosition);
                    Radio94199.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                Radio94199.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                // Example: while stopped with a real title showing, an incoming text is replaced
                // by "" so the cleared title stays clear; an empty or null text becomes no_track.
                if (currentText != null && currentText.length() != 0) {
                    if (Radio94199.this.audioService != null && Radio94199.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && Radio94199.this.statusText != null
                            && !Radio94199.this.statusText.equals(Radio94199.this.getString(R.string.no_track))) {
                        currentText = "";
                    }
                } else {
                    currentText = Radio94199.this.getString(R.string.no_track);
                }
                Radio94199.this.setTrackTitle(currentText);
                return;
            }
            if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (errorText != null) {
                    Radio94199.this.setTrackTitle(errorText);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio94199 mActivity;

        /**
         * Runs on a background thread, walking the list in order and stopping early when
         * cancelled. Returns whether any cache entry changed, which decides the redraw in
         * onPostExecute. With no playlist or no cache service nothing is checked and false is
         * returned.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.mActivity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.mActivity.audioCacheService != null) {
                // Both preferences are read once for the whole pass.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                // With a service the pass also reconciles play states; without one only flags and
                // downloaded states are corrected.
                if (this.mActivity.audioService != null) {
                    boolean isPlaylistPlaying = this.mActivity.playlist.isSameAs(this.mActivity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared in place
                    // of its current item.
                    AudioItem playingItem = isPlaylistPlaying ? this.mActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.mActivity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.mActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (this.mActivity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = this.mActivity.audioCacheService.getItem(url);
                                // A flagged entry is unflagged when caching is off or its file no
                                // longer exists. An unflagged DOWNLOADED entry is flagged if
                                // caching is on and the file exists, and otherwise reset to NONE.
                                if (cacheItem.flagged) {
                                    if (!(cachingEnabled && this.mActivity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.mActivity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && this.mActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.mActivity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.mActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries start downloading if the
                                // item is downloadable and not a live stream.
                                if (isAutoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.mActivity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isPlayingItem)) {
                                    this.mActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item takes its state from the player:
                            // STREAMING while playing a stream, PLAYING while playing anything
                            // else, PAUSED while paused; in any other player state it is skipped
                            // and nothing changes.
                            if (isPlaylistPlaying && isPlayingItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (this.mActivity.audioService.isPlaying()) {
                                    if (this.mActivity.audioService.isStreaming()) {
                                        cacheService = this.mActivity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = this.mActivity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.mActivity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.mActivity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = this.mActivity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.mActivity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.mActivity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = this.mActivity.audioCacheService.getItem(url);
                                // Example: a flagged entry whose file exists while caching is on
                                // needs nothing and is skipped.
                                if (cacheItem.flagged) {
                                    if (cachingEnabled && this.mActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.mActivity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged entries other than DOWNLOADED need no change here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && this.mActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.mActivity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.mActivity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.mActivity.playlist != null) {
                AudioCacheService cacheService = this.mActivity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && this.mActivity.playlistView != null) {
                RecyclerView.Adapter adapter = this.mActivity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
