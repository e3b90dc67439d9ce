/*
 * Shows a radio track list and drives playback through AudioService, sending play, pause, stop,
 * previous and next as service start intents. Local broadcasts from the service update the title,
 * time text, seek bar and play/pause buttons. The playlist is either built straight from array
 * resources or, when expandable, loaded from a JSON file and expanded by
 * Radio94200_PlaylistManager, whose broadcasts swap the new list in and sync it with the service.
 * Context-menu actions download, delete or cancel through AudioCacheService and set ringtones
 * through SetRingtoneService after permission checks. Track-info lookups start when the progress
 * dialog is prepared and end in showTrackInfo, which opens the info dialog. onStart binds and
 * registers receivers; onStop undoes both.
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

import com.galravik.californiaradio.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Radio station list with its own playback controls.
 */
public class Radio94200 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstStart = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the "material" key to decide whether up-navigation has a parent to reach.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * Read by PlaylistCacheTask through its radio reference as well as by this activity; its
     * adapter is a PlaylistAdapter created in updatePlaylistView and cast back in several places.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no station index chosen yet; onCreate replaces it with
     * StationNames.getDefaultIndex, and the share paths pass it to StationNames.getName for the
     * fallback message.
     */
    int themeIndex = -1;

    /**
     * Set true when the activity hands over a retained non-configuration instance and reset to
     * false on every onPause.
     */
    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cleared when the cache service disconnects, so it does not outlive the connection it was
     * made for.
     */
    private AudioCacheApi pendingCacheTask;

    /**
     * The activity's view of the track list. It may be swapped for the service's own instance in
     * onServiceConnected when isSameAs matches, or for the manager's list on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, so other references to the old object can go stale.
     */
    private Playlist playlist;
    /**
     * True only for a fresh launch that did not come from the notification; it is consumed once,
     * by onServiceConnected or updatePlaylistView, whichever can act first.
     */
    private boolean startupAutoPlay;
    /**
     * Position taken from the launch intent's "AutoPlayTrack" extra; -1 means no explicit request.
     * It takes priority over startupAutoPlay and is reset to -1 after use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not keep running for a
     * stopped activity.
     */
    private PlaylistCacheTask refreshTask;

    // String constants for saving the activity state:
    private static final String CURRENT_TEXT = "StatusText";
    /**
     * Bundle key for the item whose info lookup was in progress; onCreate reads it back and treats
     * a non-null value as a track-info dialog that should come back.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for whether the info dialog was open. The TRACK_INFO_* keys below store the
     * dialog's text fields and scroll offset so the content survives recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle key under which lastBadPage is saved and restored.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. onCreate and onRestart pass it to
     * loadPlaylist as the maximum age.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when the menu drops
     * that item because no refresh is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag. It is saved in the instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /** Whether the refresh action is shown in the options menu. */
    private boolean needsRefresh;
    /** If true, the playlist has to be expanded by the playlist manager. */
    private boolean playlistExpandable;

    // Dialog types:
    public static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate "getting track info" dialog. Showing it is what starts a lookup,
     * because onPrepareDialog launches the task.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Codes 1 to 3 pick the sound type in setAudioAsType and double as the storage-permission
     * request codes, so onRequestPermissionsResult can map the answer back to a RingtoneManager
     * type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_REQUEST_CODE = 3;

    /**
     * Kept apart from 1 to 3 so onActivityResult can tell the write-settings screen's return from
     * the other request codes.
     */
    private static final int REQUEST_MANAGE_SETTINGS = 50;

    /**
     * Holds one of the 1 to 3 sound codes while a permission round trip is pending; -1 means
     * nothing pending. Every outcome of the dialogs and results resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the chosen item: the context menu
     * passes its item id here, and setRingtoneFromItem later reads it as selectedIndex. -1 means
     * nothing pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Stream URL compared by isDifferentFromLastBad: a live stream whose URI equals it skips the
     * network lookup and shows empty info. It is volatile so a write on one thread is seen by
     * reads on another, and it is kept across recreation.
     */
    volatile String lastBadPage;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    /**
     * One Toast is created lazily and reused, so a quick run of mode changes replaces the previous
     * text instead of stacking messages.
     */
    private Toast toast = null;

    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and used as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Starting tint until applyThemeColor replaces it with the theme's primary colour or a colour
     * passed in from the toolbar swatch.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Copied from themeColor and then, when the toolbar theme attribute resolves, replaced by that
     * theme's accent colour.
     */
    private int themeColorDark = 0xDFFFFFFF;

    /**
     * Tracks the bind to AudioService; onStop unbinds only when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback runs, so onStart and
     * playTrack do not bind twice while a bind is still in flight. onStop resets it.
     */
    private boolean serviceStartRequested = false;

    /**
     * These flags gate both the context-menu entries and the handlers in onContextItemSelected; an
     * entry left out of the menu is also refused if its id arrives anyway.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * The control views are looked up lazily with findViewById when null. trackTitleView is set to
     * null on purpose in playTrack and onStop, which makes updatePlaybackUi refill the title on
     * its next run.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Phase of the blink: each tick shows the time text when this is true and hides it when false,
     * then flips it.
     */
    private boolean titleVisible = false;
    /**
     * While the player is paused, this timer toggles the time text on and off. stopTimeBlink stops
     * it and leaves the text visible, so the text is not left hidden.
     */
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Blink the time text:
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most callers null-check
     * it, because buttons and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so every start has at most one registration of each.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder on cache connection. Callers fall back to starting AudioCacheService
     * with an intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Concatenates and lowercases to the constant "radio_event".
     */
    private static String getEventPrefix() {
        return ("Radio" + "_event").toLowerCase();
    }

    /**
     * Created on the thread that builds the activity. showTrackInfo and the lookup error paths
     * post through it, so dialog work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate from the default display.
     */
    private int lastRotation = -1;

    /**
     * The connect callback brings the playback UI up to date, then reconciles playlists. If the
     * service has no tracks it gets this activity's list; if it already holds the same list, the
     * activity and adapter take the service's instance so both share one current index. After
     * that, pending autoplay requests are served.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service was already doing when the bind completed.
            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display that the
            // Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (progressTimer != null) {
                        progressTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sourcePlaylist = audioService.getPlaylist();
                // An empty service is given this list without autostart, so binding alone does not
                // start playback.
                if (sourcePlaylist == null || sourcePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // For the same playlist, the service's object replaces the local one and is
                    // pushed into the adapter, so rows show the service's current index and state.
                    if (playlist.isSameAs(sourcePlaylist)) {
                        playlist = sourcePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sourcePlaylist);
                        }
                    }
                }
                // An explicit track request from the launch intent wins over plain startup
                // autoplay. Both flags are cleared so playback starts at most once per launch.
                // As in updatePlaylistView, playback starts only when the service is stopped, or
                // paused on a different playlist; the flags are cleared either way.
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    startupAutoPlay = false;
                }
                else if (startupAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    startupAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the service is told the shared cache file name and handed this activity's own
     * cache file through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94200_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The pending cache task belongs to the lost connection, so it is dropped with it.
            pendingCacheTask = null;
        }
    };

    /**
     * Called by the track-info helpers right after dialog 3 is removed: the lookup is finished, so
     * the pending task and item are cleared.
     */
    void clearTrackInfoLookup() {
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called by the track-info helpers after they set the fields: the new info starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track-info fields for a radio item; the info dialog's prepare step reads them
     * back. For null or the shared empty ShoutcastInfo, only the item title is shown and the
     * server section is empty. Otherwise the song title is appended to the station title, and a
     * status line plus the listener and bitrate lines form the server section. Artist, album and
     * year are emptied so the dialog hides those rows.
     */
    void applyTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        // The platform line separator joins the title and metadata lines, so they break the same
        // way the device does.
        String nl = System.getProperty("line.separator");

        // The comparison with ShoutcastInfo.empty() is by reference, so it matches only that
        // shared empty object, not an equal-looking one.
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        else {
            // With station title "Jazz 24" and song title "Blue in Green", the title becomes "Jazz
            // 24", separator, separator, "Blue in Green": a blank line between the two. With an
            // empty song title it is just "Jazz 24".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? trackItem.title + nl + nl + info.getSongTitle()
                    : trackItem.title;
            // A non-zero status picks the "online" string and zero picks "offline".
            String status = getString(info.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Four formatted resource strings are joined with separators: current and unique
            // listeners on one line, then peak listeners, maximum listeners and bitrate.
            String listeners = getString(
                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status + nl + listeners;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * A negative position, for example a row whose adapter position is no longer known, is
     * ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes each action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and puts the row position in the item id; onContextItemSelected decodes both. Nothing is
     * added for an invalid position, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, because a device without telephony has
            // no ringtone to set.
            if (canSetRingtone && isTelephonyAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist's current index first, so the list handed to the service already points
     * at the chosen track. The item comes from the adapter, and the call stops there when that
     * position has no item or the service is not yet known. The service then gets the playlist and
     * a play intent carrying the index. If the service is not bound, a bind is requested; its
     * connection callback refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The index moves even when the method returns early below, so an early exit still
            // leaves the selection on the tapped row.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (trackItem == null || audioService == null) {
            return;
        }

        // The service gets this list without autostart; playback starts from the intent below, not
        // from setPlaylist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // Using startService() instead of bind() causes the service to keep running until it is stopped.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
        startService(serviceIntent);
        trackTitleView = null;    // so it will be looked up again
        if (!serviceBound) {
            serviceStartRequested = true;
            // The same play intent is reused for binding; BIND_AUTO_CREATE creates the service if
            // startService has not done so yet.
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // already bound, so updatePlaybackUi() won't be called
            updatePlaybackUi();
        }
    }

    /**
     * Routes the control bar. Play, pause and stop are sent as start intents built from the
     * service's own action strings and class, so they need a known service. Previous and next go
     * to the service only while it plays this playlist; otherwise they move the local index and
     * redraw the list. The shuffle and repeat indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        // Play re-sends this playlist, with its current index or 0 when there is no playlist, so
        // pressing play after browsing another list switches the service to this one.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on another list, previous moves only the local selection, and
            // the highlighted row changes without touching playback.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio94200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Same split as previous: the service skips when it owns this list; otherwise
            // playlist.advance moves the local index with MANUAL as the reason.
            if (isPlayingCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio94200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle on or off:
            Playlist.ShuffleMode mode = getPlaylistMode();
            // Any mode other than SEQUENTIAL is treated as "on", so the toggle turns it off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Toggle repeat all/one/off:
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF; a
            // missing playlist or null mode counts as OFF.
            switch(repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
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

    /**
     * Decodes what onCreateItemContextMenu encoded: the item id is the playlist position and the
     * group id the action. Ids of -1 and unknown groups go to the superclass; every other handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info stores the item and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog when that dialog is prepared.
        if (groupId == 6) {
            // Track info:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        // Groups 1 to 3 first ensure write-settings access: with it they go to setAudioAsType,
        // without it the user is asked first and setAudioAsType runs from onActivityResult.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setAudioAsType(RINGTONE_REQUEST_CODE, itemId);
                    }
                    else {
                        promptWriteSettingsPermission(RINGTONE_REQUEST_CODE, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setAudioAsType(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                    else {
                        promptWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setAudioAsType(ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                    else {
                        promptWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, itemId);
                    }
                }
                break;
            // Share builds a "listening to" message for the item, falls back to the station name
            // when the built text is empty, and opens the system share sheet with plain text.
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            String message = text.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, themeIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play applies only to downloadable, non-live items. A play intent for
            // AudioService is wrapped in a PendingIntent and handed to the cache download, to be
            // sent once the file is ready. It carries the position, player type, playlist id, the
            // manager prefix, the title if any, and a second PendingIntent that reloads the
            // playlist JSON file.
            case 11:
                // Download and play:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio94200_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio94200_PlaylistManager.createLoadIntent(this, "Radio94200_playlist.json");
                        playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Request codes come from RequestCodes.next(); flags 0 means no
                        // FLAG_UPDATE_CURRENT or similar is applied to the wrapped intent.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a connected cache service the download is requested directly;
                            // otherwise a DOWNLOAD intent with the URI, autoplay flag and
                            // PendingIntent starts the service, which then does the work.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same download paths as above, with autoplay false and no
            // PendingIntent.
            case 12:
                // Download only:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(trackItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs a connected cache service; without one the selection is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16 and 17) act only when the service holds this playlist and this
            // row is its current index, so a menu on another row cannot stop unrelated playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Resetting the current track's playback also zeroes its stored progress when the
            // cache service is connected. Any other row has only its stored progress zeroed, which
            // needs the cache service. The list is redrawn only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }
                        removed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        removed = true;
                    }
                    if (removed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes straight to the cache service when connected, or is sent as a DELETE
            // intent with the item's URI.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteItem(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * True when both exist and the service's list isSameAs this one, whether or not anything is
     * playing; most UI updates and broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stopping leaves the time text visible, so a stop in the hidden phase of the blink does not
     * leave it blank.
     */
    private void stopTimeBlink() {
        if (progressTimer != null && timeCurrentView != null) {
            progressTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on demand; without one, only the time text is reset to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * With a menu item present, expanding its action view shows the spinner at once and clears the
     * deferred request; otherwise the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        // If the menu item doesn't exist yet, remember to start the spinner
        // when onCreateOptionsMenu() is called:
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Shows either the play or the pause button:
    private void updateControlButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    // Called from onStart(), onServiceConnected(), and the broadcast receivers:
    void updatePlaybackUi() {
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            // Player is not started:
            setTimeText("0:00");
        }

        // Update for play/pause:
        updateControlButtons(audioService.isPlaying());
    }

    /**
     * The text is kept in statusText as well, so onSaveInstanceState can store it and the Stopped
     * and NOW_PLAYING handlers can compare against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Null or empty text shows nothing. The shared Toast gets the new text and is shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The same click listener handles OK and Cancel and tells them apart by the which argument;
     * back or outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    // Updates the current track position once a second while playing:
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Class names of the possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94200_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The shared audio layout; onCreate inflates the radio controls into its music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbar colour of -1 leaves the controls background alone; the theme colour is applied in
     * either case, and applyThemeColor resolves it from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Loads the content ad into contentAdLayout once the superclass signals the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the radio controls into the stub before the play, pause and stop lookups, since
     * those buttons come from that layout. It then restores track-info and menu state from the
     * bundle, reads the autoplay extras, and either builds the playlist from resources or asks the
     * playlist manager to load it. A manager that is already loading or expanding is left to
     * finish, and its broadcast will deliver the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio94200_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from the radio_controls layout instead of
            // taking the stub's id.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
        // so it can skip relayout of the container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A themeIndex other than -1 is kept; only the unset value is replaced by the default
        // station.
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        boolean showingTrackInfoAtStart = false;
        // A pending lookup counts as showing info at start, so the load below uses 0 as the
        // maximum age instead of a day while the dialog comes back.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfoAtStart = showingTrackInfo;
            lastBadPage = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                showingTrackInfoAtStart = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(CURRENT_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the menu state: deferred spinner, refresh item presence
            // and playlist expandability.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An explicit track index from the launch intent arms autoplay of that track; a launch
            // from the notification turns off the plain startup autoplay.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        startupAutoPlay = savedInstanceState == null && !launchedFromNotification;

        // Checked before starting anything, so a rotation during a manager load or expansion does
        // not queue a second one.
        boolean isLoadingOrExpanding = Radio94200_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Check whether this playlist should be expanded:
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94200_track_types, R.array.Radio94200_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Example: a cold start with no dialog asks for a cached playlist no older than
                // 86,400,000 ms; with the info dialog showing or being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoAtStart ? ONE_DAY : 0L);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the four track
                // arrays, with the saved shuffle mode and repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio94200/radio_playlist_462573_504518_94200";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio94200_track_files,
                        R.array.Radio94200_track_titles, R.array.Radio94200_track_descriptions,
                        R.array.Radio94200_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updatePlaylistView();
            }
        }
        else {
            // Playlist is loading or expanding.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the bundle values read
                // above are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio94200_track_types,
                        R.array.Radio94200_track_files);
                needsRefresh = playlistExpandable;
            }
            // An expansion in progress restarts the spinner; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status later stops it.
            if (Radio94200_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, contentAdLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the primary colour from the toolbar theme attribute.
        applyThemeColor(-1);
    }

    /**
     * Reads the player type preference, binds to AudioService unless a bind is done or under way,
     * registers the three broadcast receivers, and brings the playback UI up to date from the
     * service if it is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            // Binding:
            serviceStartRequested = true;
            // The START action only brings the service up for binding; playback is started later
            // by play intents.
            Intent serviceIntent = new Intent("com.galravik.californiaradio.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Add a receiver for audio service events:
        if (audioServiceReceiver == null) {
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

        // Add a receiver for ringtone events:
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Add a receiver for playlist manager events:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Before Android 6.0 (API 23) access to system settings is granted at install, so the check
     * passes without asking.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Remembers the sound code and item position, then asks for confirmation. OK opens the system
     * write-settings screen for this package, whose return is handled in onActivityResult; Cancel,
     * back or any other button clears the pending pair.
     */
    private void promptWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" scheme points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, REQUEST_MANAGE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * For the write-settings screen, the access is checked again instead of trusting resultCode.
     * On success the remembered request is resumed; otherwise it is cleared. Other request codes
     * pass straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAudioAsType(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second gate: external-storage write permission. Without it, a rationale dialog may come
     * first, then the runtime request uses the sound code as its request code. The pending pair
     * stays set for onRequestPermissionsResult. With permission, the code picks the
     * RingtoneManager type and the pending pair is cleared. Example: menu group 2 on row 5 calls
     * setAudioAsType(2, 5), which leads to setRingtoneFromItem(5, TYPE_NOTIFICATION).
     */
    private void setAudioAsType(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio94200.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_SOUND_REQUEST_CODE:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_SOUND_REQUEST_CODE:
                setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Maps the request code back to the sound type and, if the first result was granted, sets the
     * remembered item position as that sound. The pending pair is cleared afterwards on every
     * path, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item, and a
     * phone radio for ringtones. The first failing check shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int selectedIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio94200.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist == null) {
            Toast.makeText(Radio94200.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(selectedIndex)) {
            item = playlist.getItem(selectedIndex);
        }
        if (item == null) {
            Toast.makeText(Radio94200.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(Radio94200.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notifications and alarms may be set without telephony; only the ringtone type is
        // refused.
        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio94200.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isTelephonyAvailable() {
        boolean available = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            available = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws, and every call
     * site shown passes one of the three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the playlist manager to load its JSON file if it is no older than the given age. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94200.PlaylistManager.action.LOAD",
                null, this, Radio94200_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94200_playlist.json");
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Gives the manager a skeleton playlist (path, source, shuffle, repeat off, owner class)
     * through its static setter, then passes the resource ids of the track arrays and asks it to
     * save after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94200.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio94200_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio94200/radio_playlist_462573_504518_94200";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio94200_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio94200_track_files);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio94200_track_titles);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio94200_track_descriptions);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio94200_track_types);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94200_playlist.json");
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshSpinner();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setter just before the service starts.
     */
    private void savePlaylistToFile() {
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94200.PlaylistManager.action.SAVE",
                null, this, Radio94200_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
                "Radio94200_playlist.json");
        Radio94200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Pending autoplay follows the same rules as onServiceConnected: playback
     * starts only when the service is stopped, or paused on another list. A request is consumed
     * only after the service and playlist exist.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94200);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(autoPlayTrackIndex);
            }
            // The explicit index is cleared even when playback did not start, so it is tried at
            // most once here.
            autoPlayTrackIndex = -1;
        }
        else if (startupAutoPlay) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
        }
        else {
            // With nothing pending there is no autoplay flag to clear.
            return;
        }
        startupAutoPlay = false;
    }

    /**
     * Applies only to expandable playlists. If the manager reports EXPANDED, the list is expanded
     * again; if SAVED, it is reloaded with the one-day maximum age. Other statuses leave the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Radio94200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position and current track are written on every pause, so restoreScrollPosition
        // has a recent value on the next start.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * A preferences file shared by name, so the shuffle and repeat choices written here are not
     * tied to this activity's private preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Without one, the mode comes from the playlist, else from the
     * service, else SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Playlists delivered by the manager's broadcasts get their repeat mode from here, which is
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the mode on both the local list and the service's list, which may be one object, then
     * saves its name. commit() writes synchronously, so the stored choice is in place before the
     * toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        // Save the play mode in settings:
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tells the service, updates the local list and saves the mode name under "REPEAT_MODE" in the
     * shared audio preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service may be null if user presses the button before it is created:
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    // Saves the list position and current track, so the visible position
    // can be restored when the activity starts up again.
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            SharedPreferences.Editor editor = savedState.edit();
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

    /**
     * Scrolls to the stored first row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int listIndex = savedState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The track-info fields are package-private so the Radio94200_ helper tasks and listeners that
     * receive this activity can set them before the dialog is shown.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    AudioItem pendingTrackItem;
    TrackInfoTask pendingTrackTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Can be called off the main thread by lookup callbacks, so the pending task is cleared here
     * and the dialog work is posted through the handler. The posted step swaps the progress dialog
     * for the info dialog, filled by applyTrackInfo and scrolled to the top.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    applyTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(track.uri);
                }
            });
        }
    }

    /**
     * A null URL gives false. Example: with lastBadPage set to URL A, a stream at A gives false
     * and one at B gives true.
     */
    private boolean isDifferentFromLastBad(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadPage);
    }

    /**
     * For -1 the primary colour is taken from the toolbar theme attribute; if that attribute does
     * not resolve, the previous themeColor stays. The accent colour becomes themeColorDark. The
     * buttons get an SRC_IN filter that paints their icons in the theme colour, and both text
     * views take it as text colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            // Get theme color:
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        this.themeColorDark = this.themeColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.themeColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs on every showDialog, so each showing of the progress dialog starts a fresh lookup.
     * Without a pending item, an error task is posted. A live stream uses the stream-info task,
     * unless its URL equals lastBadPage, in which case empty info is shown at once. An asset is
     * read through its file descriptor, and any other item through the remote task. The info
     * dialog branch fills its rows from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_PROGRESS: {
                final AudioItem track = pendingTrackItem;
                // Without a pending track there is nothing to look up. The dialog is removed from
                // a posted runnable, after the prepare call returns, with a toast that no track
                // info came.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Radio94200_TrackInfoErrorTask(this));
                    }
                    break;
                }
                // Live streams never go through the asset or remote tasks.
                if (track.type.isLiveStream()) {
                    if (isDifferentFromLastBad(track.uri)) {
                        pendingTrackItem = track;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio94200_ShoutcastInfoListener(this, track));
                        pendingTrackTask = streamTask;
                        streamTask.execute(new String[] {track.uri});
                        break;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    break;
                }
                pendingTrackItem = track;
                TrackInfoListener processor = new Radio94200_TrackInfoLoadedListener(this, track);
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(processor);
                    pendingTrackTask = assetTask;
                    try {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "stations" and uri "a.mp3" give "stations/a.mp3"; a null
                        // or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Radio94200_ShowTrackInfoTask(this, track));
                        }
                    }
                    break;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(processor);
                pendingTrackTask = remoteTask;
                remoteTask.execute(new String[] {track.uri});
                break;
            }
            // Fills the dialog only while showingTrackInfo is set and its view exists. Each
            // optional section (artist, album, year, server info, description) has a heading, a
            // divider and a text view, all shown when the field is non-empty and all hidden
            // otherwise. The title falls back to the "no title" string.
            case DIALOG_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling first would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Managed dialogs are built once per id and reused by later showDialog calls until
     * removeDialog. The info dialog keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState, and OK or cancel clears showingTrackInfo. The progress dialog is
     * indeterminate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this))
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case DIALOG_PROGRESS: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancel stops the running task, clears the lookup and removes the dialog, so the
                // next request builds a fresh one. With no task pending, nothing else happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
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

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and
     * cancels the cache pass. It unbinds and resets both bind flags so the next onStart binds
     * again, unregisters the receivers and stops the progress updates. The cached title and seek
     * bar references are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it:
        if (playlistExpandable && !Radio94200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A lookup still running is cancelled before the activity goes away, and the service reference
     * is dropped.
     */
    @Override
    public void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the pending lookup item, the text fields of the info dialog, its live scroll offset
     * (read from the view only while the dialog is open), the three menu flags and the current
     * title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadPage);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(CURRENT_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state to its replacement; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is pinned as an always-visible action. The refresh item stays only when a refresh is
     * needed, and a spinner requested before the menu existed starts here. Without the refresh
     * item, refreshMenuItem is nulled so the spinner methods skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean retVal = super.onCreateOptionsMenu(inflater, menu, false);
        return retVal;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the options menu. Items this method handles return true; the rest go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(Radio94200.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Saves the list position, then rebuilds the playlist through the manager, with the
            // spinner showing until it reports back.
            case R.id.refresh: {
                handled = true;
                savePlaylistState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
            // Prefers the service's now-playing text, unless it is the "no track" string, plus the
            // current item's URI when it can be shared. Without a service track, it uses the local
            // current item. The station name is the last fallback. Example: title T with a
            // shareable URI U gives the listening_to text for T, a space, then U.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Example: title "Song", album "LP" and year "1999" give "Song (LP, 1999)"; artist "Band"
     * alone gives "Song (Band)"; no extras give "Song". A shareable URI is appended after a space.
     * Without a title the URI alone is used, and with neither the text is empty. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs a connected cache service and a non-empty name, then checks that the file at the
     * service's path for that name exists.
     */
    private static boolean isItemCached(Radio94200 radio, String fileName) {
        return radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a new list to the service while keeping its current track. A service with no list just
     * receives the new one. If the service list does not match the activity's and is a different
     * playlist, nothing is handed over. Otherwise the active track is found in the new list: by
     * the service's index when its item still matches the playing one, else by item, else by URI.
     * A valid position becomes the new current index; then the player state is copied and the list
     * is handed over.
     */
    private static void syncPlaylist(Radio94200 radioActivity, Playlist newPlaylist) {
        // Sync the passed playlist with the playlist in the audio service.
        if (radioActivity.audioService == null || newPlaylist == null) {
            return;
        }
        Playlist enqueuedPlaylist = radioActivity.audioService.getPlaylist();
        if (enqueuedPlaylist != null) {
            Playlist.prepare();
            // In the manager receivers, radioActivity.playlist is already the new list when this
            // runs, so matches compares the service's list with it.
            if (!enqueuedPlaylist.matches(radioActivity.playlist)) {
                if (!enqueuedPlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                // Look up the active track in the new playlist:
                int activePosition = enqueuedPlaylist.getCurrentIndex();
                if (activePosition == -1 || !AudioItem.areSame(enqueuedPlaylist.getItem(activePosition),
                        radioActivity.audioService.getCurrentItem())) {
                    AudioItem activeItem = radioActivity.audioService.getCurrentItem();
                    if (activeItem != null) {
                        activePosition = newPlaylist.indexOf(activeItem);
                        if (activePosition == -1) {
                            activePosition = newPlaylist.indexOfUri(activeItem.uri);
                        }
                    }
                    else {
                        activePosition = -1;
                    }
                }
                if (newPlaylist.isValidIndex(activePosition)) {
                    newPlaylist.setCurrentIndex(activePosition);
                }
            }
            newPlaylist.playerState = radioActivity.audioService.getPlayerState();
        }

        radioActivity.audioService.setPlaylist(newPlaylist);
        radioActivity.audioService.playerType = 3;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.galravik.californiaradio.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's list with repeat off and the
     * saved shuffle mode, sync it with the service and refresh the view; a load also saves it back
     * and refreshes playback UI. PLAYLIST_NOT_LOADED falls back to expansion. An ERROR broadcast
     * with the ERROR_EXPANDING status stops the spinner; PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                boolean isCurrentPlaylist = true;
                // Computed before the local list is replaced, so it compares the service with the
                // previous list. A bound service holding no list counts as current, and no service
                // at all does not.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serializedPlaylist = Radio94200_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio94200.this, playlist);    // sync with playlist in audio service
                    updatePlaylistView();
                    savePlaylistToFile();

                    if (isCurrentPlaylist) {
                        // The service takes the new list even when syncPlaylist returned early, as
                        // long as it was on the previous version of this list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update time text and play/pause buttons:
                    updatePlaybackUi();
                    // A service still paused on this list restarts the blinking time display after
                    // the swap.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (progressTimer != null) {
                                progressTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
            }
            else if ("com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean isCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isCurrentPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist serializedPlaylist = Radio94200_PlaylistManager.getCurrentPlaylist();
                if (serializedPlaylist != null) {
                    playlist = serializedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Radio94200.this, playlist);    // sync with playlist in audio service
                    updatePlaylistView();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager delivered no list.
                stopRefreshSpinner();
            }
            else if (!"com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)
                    && "com.galravik.californiaradio.Radio94200.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * controls for each player state and redraws the list. POSITION_CHANGED moves the seek bar and
     * time. NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message in the title
     * line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // If this activity is not playing the current playlist, ignore the intent:
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                switch (playerState) {
                    // Preparing shows the pause button at once and resets the progress to zero, so
                    // the previous track's time does not linger while buffering.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updateControlButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the once-a-second position updater now that
                        // the service reports playing.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blink timer; the next Preparing, Playing or
                    // Stopped state stops it.
                    case Paused: {
                        updateControlButtons(false);
                        if (progressTimer != null) {
                            progressTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows carry per-track state, so the whole list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text shows the "no track" string. A non-empty text that arrives while
                // the service is stopped is blanked, unless the title already shows the "no track"
                // string.
                String nowPlayingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(intentAction)) {
            }
            else if ("com.galravik.californiaradio.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items up to date.
    final class PlaylistCacheTask extends AsyncTask {
        Radio94200 radio;

        /**
         * For each item with a cache record: flagged records are unflagged when caching is off or
         * the file is gone; unflagged DOWNLOADED records are flagged if the file is present and
         * caching is on, else reset to NONE. With a service, QUEUED records restart their download
         * when auto-download is on, other tracks lose a stale PLAYING or STREAMING state, and the
         * current track gets the live state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = radio.playlist;
            boolean stateChanged = false;

            if (currentPlaylist != null && radio.audioCacheService != null) {
                boolean saveCache = CachePreferences.isCachingEnabled();
                boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // current track and isCurrentPlaylist stays false, so the current-track branch
                    // below does not run.
                    AudioItem currentTrack = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = radio.playlist.size();
                    stateChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String tag = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (radio.audioCacheService.isAvailable(tag)) {
                            CacheItem record = radio.audioCacheService.getItem(tag);
                            if (record.flagged) {
                                if (!(saveCache && isItemCached(radio, record.fileName))) {
                                    radio.audioCacheService.setItemFlag(tag, false);
                                    stateChanged = true;
                                }
                            }
                            else if (record.state == CacheState.DOWNLOADED) {
                                if (saveCache && isItemCached(radio, record.fileName)) {
                                    radio.audioCacheService.setItemFlag(tag, true);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(tag, CacheState.NONE);
                                }
                                stateChanged = true;
                            }
                            CacheState recordState = record.state;
                            // Restarting queued downloads is limited to downloadable, non-live
                            // items, as in the context-menu download actions.
                            if (resumeQueued && recordState == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((recordState == CacheState.PLAYING || recordState == CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                radio.audioCacheService.setItemStatus(tag, CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }

                        // Playing maps to STREAMING or PLAYING depending on whether the service is
                        // streaming, and paused to PAUSED; a stopped service leaves the record as
                        // it is.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Set the state of the current track:
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(tag, CacheState.STREAMING);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(tag, CacheState.PLAYING);
                                }
                                stateChanged = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(tag, CacheState.PAUSED);
                                stateChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the flag and DOWNLOADED reconciliation
                    // runs; play states are left untouched.
                    int playlistSize = radio.playlist.size();
                    stateChanged = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String tag = item.uri;
                        if (radio.audioCacheService.isAvailable(tag)) {
                            CacheItem record = radio.audioCacheService.getItem(tag);
                            if (record.flagged) {
                                if (saveCache && isItemCached(radio, record.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setItemFlag(tag, false);
                            }
                            else {
                                if (record.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (saveCache && isItemCached(radio, record.fileName)) {
                                    radio.audioCacheService.setItemFlag(tag, true);
                                }
                                else {
                                    radio.audioCacheService.setItemStatus(tag, CacheState.NONE);
                                }
                            }
                            stateChanged = true;
                        }
                    }
                }
            }

            return stateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only for a pass that was not cancelled and changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean stateChanged = (Boolean)obj;
            if (!isCancelled() && stateChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
