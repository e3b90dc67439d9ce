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
 * The activity implements the three listener interfaces itself, so the playlist adapter and the
 * player buttons call straight back into onItemClick, onCreateItemContextMenu and onClick.
 */
public class Radio94171 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // background cache synchronization
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list view the task reads; every check in
         * doInBackground starts by dereferencing it.
         */
        Radio94171 host;

        @Override
        protected void onCancelled() {}

        @Override
        protected Object doInBackground(Object[] params) {
            // Set whenever a cache record's flag or status is written, and returned as the task
            // result.
            boolean listChanged = false;

            // Nothing is checked unless there is both a playlist and a bound cache service; in
            // that case the result stays false.
            if (host.playlist != null && host.audioCacheService != null) {
                // The preferences are read once per run. When caching is disabled the file-exists
                // test below is false for every item, so flagged items lose their flag and
                // DOWNLOADED items are reset to NONE.
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (host.audioService != null) {
                    // fetch a snapshot of the current playing track (if any) first
                    boolean onTheTrack;
                    AudioItem itemPlaying;

                    // onTheTrack is true only when the service holds this same playlist. Otherwise
                    // the item to compare against is AudioItem.empty() and onTheTrack is false,
                    // and that alone makes every PLAYING or STREAMING record below count as stale.
                    if (host.playlist.isSameAs(host.audioService.getPlaylist())) {
                        onTheTrack = true;
                        itemPlaying = host.audioService.getCurrentItem();
                    } else {
                        onTheTrack = false;
                        itemPlaying = AudioItem.empty();
                    }

                    // loop through current playlist, checking DB items that are relevant to it
                    int n = host.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        // onStop cancels the task, and cancellation is polled once per item, so a
                        // cancelled run stops between items and returns whatever listChanged held
                        // at that point.
                        if (isCancelled())
                            break;

                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Marks the one item the service is currently on; together with
                            // onTheTrack it decides both the stale-state reset and the live-status
                            // write below.
                            boolean onThisTrack = item.isSameAs(itemPlaying);

                            // Only items that have a record in the cache database get the file and
                            // state checks; the live-status write further down runs even for items
                            // without one.
                            if (host.audioCacheService.isAvailable(uri)) {
                                // get item info
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);

                                // Flagged and DOWNLOADED are alternatives here. A flagged record
                                // is only unflagged when its file is gone and is never re-checked
                                // as DOWNLOADED. A DOWNLOADED record is flagged when its file
                                // exists and reset to NONE when it does not, and either outcome
                                // counts as a change.
                                if (cacheItem.flagged) {
                                    // old unresolved perma-cache item - make sure that the resolved file exists
                                    boolean exists = cachingEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        // resolved file doesn't exist - disable perma-cache flag on this item, but don't remove the item
                                        host.audioCacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure that the stored file actually exists
                                    boolean exists = cachingEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        // file exists, so mark this item as being eligible for perma-cache
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // resolved file doesn't exist, reset the status to initial state
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }

                                // The state tested here is the one read before the file checks. A
                                // QUEUED record starts a background download only with
                                // auto-download on and a downloadable, non-live item. Otherwise a
                                // PLAYING or STREAMING record that is not the service's current
                                // item is set to STOPPED; e.g. with track 2 playing, a leftover
                                // PLAYING on track 5 becomes STOPPED.
                                if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    // start background download of this item, but only if auto-download is enabled
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        host.audioCacheService.startDownload(uri);
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
                                        && (!onTheTrack || !onThisTrack)) {
                                    // this item is in one of the playing states, but shouldn't be (stale status value)
                                    // change status to stopped
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // For the item the service is on, the service's live state is copied
                            // into the cache: playing gives STREAMING or PLAYING depending on
                            // isStreaming, paused gives PAUSED, and any other state writes
                            // nothing.
                            if (onTheTrack && onThisTrack) {
                                // track playing status to cache
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;

                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;
                                } else if (host.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;

                                if (state != CacheItem.CacheState.NONE) {
                                    host.audioCacheService.setItemStatus(uri, state);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // loop through current playlist, checking DB items that are relevant to it
                    int n = host.playlist.size();

                    // Without a bound audio service there is no live state to compare, so this
                    // pass only repeats the file checks: flagged records are unflagged when their
                    // file is missing and then skipped, and DOWNLOADED records are flagged or
                    // reset to NONE. QUEUED and playing-state records are left as they are.
                    for (int i = 0; i < n; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem item = host.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (host.audioCacheService.isAvailable(uri)) {
                                // get item info
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);

                                if (cacheItem.flagged) {
                                    // old perma-cache item - make sure that the resolved file exists
                                    boolean exists = cachingEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        // resolved file doesn't exist - disable perma-cache flag on this item, but don't remove the item
                                        host.audioCacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }

                                    continue;
                                }

                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // make sure that the stored file actually exists
                                    boolean exists = cachingEnabled && host.audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 && new File(host.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (exists) {
                                        // file exists, so mark this item as being eligible for perma-cache
                                        host.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // resolved file doesn't exist, reset the status to initial state
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                // no cache service
                AudioCacheService service = host.audioCacheService;
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Object data) {
            // The cast unboxes the Boolean returned by doInBackground.
            boolean changed = (boolean) data;

            // A cancelled run or one without changes leaves the list alone; otherwise the whole
            // adapter is redrawn once rather than item by item.
            if (!isCancelled() && changed) {
                if (host.playlistView != null) {
                    RecyclerView.Adapter adapter = host.playlistView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService result broadcasts registered in onStart; both are
     * accepted and neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone was successfully set - nothing to do
            } else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
                // errors are not reported
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt
     * Radio94171_PlaylistManager.getCurrentPlaylist() with repeat forced to OFF and the remembered
     * shuffle mode, re-sync the service and redraw the list. LOADED also saves the playlist and
     * refreshes the player bar. EXPANDED and an ERROR_EXPANDING error end the refresh spinner, and
     * NOT_LOADED starts an expansion, which later answers with EXPANDED or ERROR.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Must be computed before playlist is replaced, because it compares the
                    // service's playlist with the old one. A service with no playlist at all also
                    // counts, so it is handed the new one.
                    boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                    Playlist newPlaylist = Radio94171_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                        // A null result from the manager leaves the current playlist and the UI
                        // untouched.
                        playlist = newPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServiceToPlaylist(playlist);
                        refreshPlaylistView();
                        // The loaded playlist, now carrying the modes set above, is sent back to
                        // the manager to be saved.
                        savePlaylist();

                        // if the service was using this playlist, hand it the new one
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            // playerType 3 is the same value the play intents carry as
                            // PLAYER_TYPE; every place in this class that hands the service a
                            // playlist sets it.
                            audioService.playerType = 3;
                        }

                        // Title and elapsed time are refreshed, and a service already paused on
                        // this playlist makes the elapsed time blink, matching the Paused
                        // broadcast handling.
                        updateNowPlayingUi();
                        // start blinking if paused
                        if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                } else if ("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // playlist wasn't loaded - we need to expand it
                    expandPlaylist();
                } else if ("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                    Playlist newPlaylist = Radio94171_PlaylistManager.getCurrentPlaylist();

                    if (newPlaylist != null) {
                        playlist = newPlaylist;

                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;

                        syncServiceToPlaylist(playlist);
                        refreshPlaylistView();

                        // if the service was using this playlist, hand it the new one
                        if (wasPlaying) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Runs even when no playlist came back, so the spinner started by
                    // expandPlaylist stops as soon as the expansion reports.
                    hideRefreshAction();
                } else if ("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorStatus = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");

                    if (errorStatus != null) {
                        // valueOf needs the extra to name a PlaylistStatus constant exactly,
                        // otherwise it throws IllegalArgumentException.
                        PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                        switch (status) {
                            case ERROR_EXPANDING: {
                                // hide the 'refreshing' status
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into player-bar updates, but only while the service is playing
     * this activity's playlist; broadcasts about any other playlist are dropped before the action
     * is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
                int playerType = intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name; the
                // switch below depends only on this state.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);

                switch (state) {
                    // Stopped resets the seek bar, elapsed time and buttons, stops any blink and
                    // clears the title unless it already shows the no-track text. The seek bar is
                    // looked up again because onStop clears the reference.
                    case Stopped: {
                        if (seekBar ==null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button straight
                    // away, before playback has begun, and zeroes the progress display.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // reset progress slider (if any)
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setElapsedText("0:00");
                        break;
                    }
                    // Playing refreshes the title and elapsed time and, through
                    // updateNowPlayingUi, restarts the once-per-second progress ticker.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time; each of
                    // the other handled states stops the blink and sets the view back to VISIBLE.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null)
                            blinkTask.start();

                        break;
                    default:
                        break;
                }

                // Every state change, handled in the switch or not, redraws the whole playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the same SEEK_POSITION extra, 0 when absent; only the seek
                // bar update depends on seekBar being set.
                int pos;

                // update seek bar (if any)
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setElapsedText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(pos));
                }
            } else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String ts = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track string. A real text arriving while
                // the service is stopped becomes a blank title, unless the title currently shows
                // the no-track string or is unset, in which case the new text is kept.
                if (ts == null || ts.length() == 0)
                    ts = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        ts = "";
                }

                setTrackTitle(ts);
            } else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
                // Errors are shown only by replacing the track title with the message; a missing
                // message changes nothing.
                String msg = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");

                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Builds share text for an item as the listening_to string around a description. With a title,
     * the description is the title, then the available album, artist and year in parentheses,
     * comma-separated in that order, then the URI when it is shareable; e.g. title Song, album A,
     * no artist, year 1999 gives Song (A, 1999). Without a title it is the bare URI; a null item
     * or one without URI gives an empty argument.
     */
    private String describeNowPlaying(AudioItem item) {
        String ret = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                String ts = item.title;

                if (haveAlbum || haveArtist || haveYear) {
                    ts += " (";

                    if (haveAlbum) {
                        ts += album;

                        if (haveArtist) {
                            ts += ", " + artist;

                            if (haveYear)
                                ts += ", " + year;
                        } else if (haveYear)
                            ts += ", " + year;
                    } else if (haveArtist) {
                        ts += artist;

                        if (haveYear)
                            ts += ", " + year;
                    } else if (haveYear)
                        ts += year;

                    ts += ")";
                }

                if (item.hasShareableUri()) {
                    if (ts.length() > 0)
                        ts += " ";

                    ts += item.uri;
                }

                ret = ts;
            } else if (item.uri != null && item.uri.length() > 0)
                ret = item.uri;
        }

        // return the result
        return getString(R.string.listening_to, ret);
    }

    /**
     * Second step of the sound-setting chain, reached once write-settings access is available. It
     * records which action (1 ringtone, 2 notification, 3 alarm) and which playlist index are
     * pending, then asks for storage permission with which as the request code, so
     * onRequestPermissionsResult can tell the actions apart. When the permission is already
     * granted, it sets the sound at once and clears the pending pair.
     */
    private void requestRingtonePermission(int which, int index) {
        // save the item info, then ask the user for permission to save external files, if needed
        pendingRequestCode = which;
        pendingItemId = index;

        // When the platform says a rationale should be shown, the user first sees a confirm dialog
        // and only OK continues to the system prompt; cancel, back or any other button clears the
        // pending pair so a later result cannot act on a stale index.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // must request permission from the user that is required for ring tone and notification menu functions
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why we need this permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog routes both buttons to this one listener, so
                                // the button constant is what tells OK from cancel.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // user clicked cancel - dismiss the dialog
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user clicked ok
                                        ActivityCompat.requestPermissions(Radio94171.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
        } else {
            // permission already granted - start the service
            switch (which) {
                // These values match the context-menu group ids 1 to 3; any other value sets
                // nothing but still clears the pending pair.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared on the direct path too, so pendingRequestCode is -1 whenever no permission
            // prompt or settings screen is outstanding.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, with maxAgeMillis sent as
     * MAX_AGE_MILLISECS. The manager answers with a LOADED or NOT_LOADED broadcast, and NOT_LOADED
     * makes PlaylistManagerReceiver expand the playlist instead.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94171.PlaylistManager.action.LOAD", null, this, Radio94171_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94171_playlist.json");
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Last step of the live-stream info flow: clears the pending task and item, then replaces the
     * progress dialog (id 3) with the track info dialog (id 2), filling the trackInfo fields that
     * onPrepareDialog reads. With stream info the title gets the current song after a blank line,
     * e.g. Station, two line separators, then Song, and the status, listener counts and bitrate
     * form the Shoutcast section; without info that section is empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // save this info for later and show the dialog
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posting to handler, which was created on the thread that constructed the activity,
            // keeps the dialog calls on that thread's looper whichever thread delivered the
            // result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // remove dialog from last screen orientation (if any)
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    // The identity comparison with ShoutcastInfo.empty() catches the empty result
                    // passed in for a failed fetch or a remembered bad source.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 selects the offline text, any other value the online text.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewSource(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to whatever playlist the service
     * holds, which may be another instance. It then stores the mode's name under PLAYLIST_MODE,
     * the first place currentPlaylistMode looks; a null or empty toast string shows nothing.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist p;

        if (audioService != null)
            p = audioService.getPlaylist();
        else
            p = null;

        if (p != null)
            p.shuffleMode = shuffleMode;

        // save the mode for next time
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                ed.commit();
            }
        }

        // display toast notification
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity's
     * playlist gets it directly, and the name is stored under REPEAT_MODE. Playlists that are
     * later loaded or expanded are still built with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        // set audio service state
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // save the mode for next time
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // display toast notification
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }


    /**
     * True for a non-null URI that differs from lastBadHtml, the last stream URI whose info fetch
     * failed with code -1 or -3. A null URI counts as not new, which sends the item straight to
     * the dialog without a fetch.
     */
    private boolean isNewSource(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows an OK/cancel alert whose two buttons both report to okListener, while a back press or
     * outside touch reports to cancelListener.
     */
    private void showConfirmDialog(String body, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(body).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only while isPlaying is true and the service is
     * on this playlist, so playback of another playlist leaves the play button visible. Views are
     * looked up lazily and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reuses a single Toast, so a quick run of messages replaces the text in place instead of
     * queueing several toasts.
     */
    private void showToast(String text) {
        // display a toast message
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * First step of the sound-setting chain when the app cannot yet write system settings. It
     * records the pending action and index, and if the user agrees it opens the system
     * write-settings screen for this package with request code 50, after which onActivityResult
     * continues with requestRingtonePermission. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int which, int index) {
        pendingRequestCode = which;
        pendingItemId = index;

        // need to ask the user for system write settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // user clicked cancel - dismiss the dialog
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // user clicked ok - launch system settings with our package ID
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Writes the elapsed-time text, looking the view up on first use; the view found here is also
     * the one the blink timer toggles and the progress ticker posts on.
     */
    private void setElapsedText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Picks the colour for the player controls. -1 means use the primary colour of the theme named
     * by the toolbar_theme attribute; if that attribute does not resolve, toolbarTintColor keeps
     * its previous value. The accent is derived from the tint when the theme resolves and
     * otherwise equals it, and the tint then colours the play, pause and stop icons and the title
     * and elapsed-time texts.
     */
    private void applyThemeColor(int themeColor) {
        int resID;

        if (themeColor == -1) {
            // find the default toolbar text color to use
            resID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (resID != 0)
                themeColor = toolbarTintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resID));
        } else
            toolbarTintColor = themeColor;

        toolbarAccentColor = toolbarTintColor;

        // find a good accent color
        resID = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (resID != 0)
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resID), toolbarTintColor);

        // set the text color on some of the player controls
        ImageView iconView;
        TextView textView;

        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarTintColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarTintColor);

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null)
            iconView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * the item is not a live stream, then hands the copy-and-set work to SetRingtoneService with
     * the item, the playlist folder and the sound type. A ringtone additionally needs a phone
     * device, while notification and alarm sounds do not. Each failed check shows a long toast
     * naming the problem.
     */
    private void setRingtoneFromItem(int whichItem, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(whichItem))
                    item = playlist.getItem(whichItem);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        // do this in a service, because it could take some time if file needs to be copied
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText mirrors the title, so it survives recreation through onSaveInstanceState and can
     * be compared with the no-track text by the broadcast handlers.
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
     * Plays playlist row position: moves the playlist's current index, hands the playlist to the
     * service and sends the service's play action with TRACK_INDEX. The adapter item is used only
     * to check that the row exists; the index has already moved even when that item or the service
     * is missing and nothing is sent.
     */
    private void playTrackAt(int position) {
        // get selected item
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
            startService(svc);

            // invalidate the text in case of a resume
            trackTitleView = null;

            // Clearing trackTitleView above makes the next updateNowPlayingUi set the title again,
            // since that method only writes the title when the reference is null. When the service
            // is not bound yet, the same play intent binds it and onServiceConnected updates the
            // player bar.
            if (!audioBound) {
                audioBinding = true;
                bindService(svc, audioConnection, BIND_AUTO_CREATE);
            } else
                updateNowPlayingUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resID;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resID);
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventPrefix() {
        String eventPrefix;

        eventPrefix = "Radio".toLowerCase();
        eventPrefix += "_event";

        return eventPrefix;
    }

    /**
     * Starts a full rebuild of the playlist from the track resource arrays. A fresh playlist with
     * the path, source, shuffle and repeat settings is placed in the manager through
     * setCurrentPlaylist, and the request carries the resource array ids, the file name and a
     * save-after-expanding flag. The manager answers with EXPANDED or ERROR, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        // expand playlist
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94171.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio94171_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Radio94171/radio_playlist_462573_504518_94171";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist p = expander.build();

        Radio94171_PlaylistManager.setCurrentPlaylist(p);

        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94171_track_files);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94171_track_titles);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94171_track_descriptions);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94171_track_types);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94171_playlist.json");
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // display a progress bar (if supported)
        showRefreshAction();
    }

    /**
     * Binds playlist to the list, creating the adapter on first use, restores the saved scroll
     * position and then performs a pending auto-play. It returns at once until onCreate has found
     * the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;

        // create or update the adapter
        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94171);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter rva = (PlaylistAdapter) adapter;

            if (rva != null)
                rva.setPlaylist(playlist);
        }

        // restore last position before first selection
        restoreListScroll();
        // play track if requested
        boolean play = false;

        // Auto-play needs both the playlist and the service, so whichever of this method and
        // onServiceConnected first runs with both present consumes the request, and the flags are
        // cleared so it happens once. A track in autoPlayTrack wins over autoPlayOnStart, and
        // playback starts only if the service is stopped or paused on another playlist, so nothing
        // already playing is interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // play requested track
                play = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !play)) {
                    // we weren't playing anything (or were playing something else) so start up this track now
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                // play first track
                play = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !play))
                    playTrackAt(0);

                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE names; the scroll position and
     * track state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode by priority: the saved PLAYLIST_MODE name, else the current
     * playlist's mode, else the service's, else SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw; setPlaylistMode only stores name() values.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        // saved mode first, then the playlist's or the service's, else sequential
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode =  (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing was
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Records the first completely visible row, plus the playlist's player state name and current
     * index when there is a playlist.
     */
    private void saveListState() {
        // layoutManager handles scroll position for us
        if (layoutManager != null) {
            // get first visible item index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, which is stored as row 0.
            if (listIndex == -1)
                listIndex = 0;

            // save in preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Most broadcast handling and the play/pause buttons depend on this, so the service can play
     * another playlist without this screen reflecting it.
     */
    private boolean isPlayingPlaylist() {
        // return a flag telling whether we are playing the currently-loaded playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so this reports true and the chain
     * goes straight to the storage permission.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhoneDevice() {
        // devices without telephony can't take a ringtone
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only a reported PHONE_TYPE_NONE counts
        // as a non-phone device.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady makes onCreateOptionsMenu start it. The flag is saved with the
     * instance state, so a rotation during an expansion keeps the spinner.
     */
    private void showRefreshAction() {
        // start the refresh progress now, or once the menu item exists
        boolean startLater;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else
            startLater = true;

        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the spinner and drops any deferred start, so a later menu creation does not show
     * it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Refreshes title, elapsed time, ticker and buttons from the service, only while it is on this
     * playlist; a position of -1 shows 0:00. Removing progressUpdater before posting it keeps a
     * single one-second chain running however often this is called.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                setElapsedText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // playing - keep the elapsed time up to date
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else
                setElapsedText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands playlist to the manager through setCurrentPlaylist and asks it to write the JSON file;
     * the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galravik.californiaradio.Radio94171.PlaylistManager.action.SAVE", null, this, Radio94171_PlaylistManager.class);
        serviceIntent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94171_playlist.json");
        Radio94171_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Gives the service a replacement playlist while keeping its place. It compares the service's
     * playlist with the field playlist, which both callers have already set to newPlaylist; when
     * they neither match nor are the same playlist, the service keeps its old one. Otherwise the
     * service's track is located in the new list, its index becomes current, the player state is
     * copied and the service gets newPlaylist. With no service playlist it is simply handed over.
     */
    private void syncServiceToPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist))
                        return;

                    // find the service's current track in the new playlist
                    int index = current.getCurrentIndex();

                    // The old index is kept only when it still points at the item the service is
                    // on; e.g. if index 4 holds a different item, the service's item is searched
                    // in the new list by item and then by URI, and a result of -1 leaves the new
                    // list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied even when the playlists match, so the new instance reports the same
                // player state as the service.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Binding callback for AudioService. On connect it stores the service, updates the player bar,
     * reconciles playlists and then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;

            // force initial update
            updateNowPlayingUi();

            // A service found paused on this playlist makes the elapsed time blink at once.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                // start blinking if paused
                if (blinkTask != null)
                    blinkTask.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this activity's playlist
                // without auto-starting; a different non-empty playlist is left in the service
                // untouched.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(p)) {
                    // same playlist - use this new one
                    playlist = p;

                    // After this the activity and the service share one Playlist instance, so
                    // index moves on either side act on the same object; the adapter is switched
                    // to it too.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(p);
                }

                // play track if requested
                boolean same = playlist.isSameAs(audioService.getPlaylist());

                // Same once-only auto-play rule as refreshPlaylistView, for the case where the
                // playlist existed before the service connected.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // play first track
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Keeps the bound AudioCacheService, which the sync task and the context-menu cache actions
     * call directly when present, falling back to service intents when it is not. On connect it
     * sets the active cache file and then calls mergeAndDelete with this activity's own cache file
     * name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio94171_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Called with colours picked for the toolbar: a background other than -1 also colours the
     * music_controls bar, and the title text colour goes to applyThemeColor, where -1 means use
     * the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(titleTextColor);
    }


    /**
     * Ticker that polls the service position while it plays. A position of -1 shows 0:00 and is
     * passed to the seek bar as well. It re-posts itself after 1000 ms on the seek bar when there
     * is one, otherwise on the elapsed-time view, and stops rescheduling once the service is no
     * longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        // normal position value
                        seekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        // position not available - could be streaming
                        seekBar.setProgress(pos);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // playing - schedule another refresh in a second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        // normal position value
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        // position not available - could be streaming
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // playing - schedule another refresh in a second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * -1 in both means no sound-setting action is waiting; otherwise they carry the action (1 to
     * 3) and playlist index across the confirm dialogs, the settings screen and the permission
     * prompt.
     */
    private int pendingRequestCode = (int) -1;
    private int pendingItemId = (int) -1;
    private String statusText;
    /**
     * Set when bindService is called and cleared only in onStop after unbinding, so onStart does
     * not bind a second time while a connection is pending.
     */
    private boolean audioBinding = false;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;
    private boolean autoPlayOnStart;
    /**
     * True while the track info dialog is up; saved with the instance state so onCreate knows the
     * dialog is being restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlayerType audioSourceType = PlayerType.STREAM;
    /**
     * Running cache reconciliation, if any; onStop cancels it and drops the reference.
     */
    private Radio94171.PlaylistCacheSyncTask cacheSyncTask;
    private Toast toast = null;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources are expanded through the manager, which also makes onStop save
     * the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private boolean startProgressWhenReady;
    private boolean audioBound = false;
    private int toolbarColor;
    /**
     * Colour for the player icons and texts, replaced by applyThemeColor.
     */
    private int toolbarTintColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Row to auto-play, read from the launch intent's AutoPlayTrack extra; -1 means none and it
     * returns to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Refresh item that hosts the spinner action view; null when the menu is not built yet or has
     * no refresh item.
     */
    private MenuItem refreshMenuItem;
    private TextView timeCurrentView;
    private View trackInfoView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	/**
	 * Visibility the blink runnable applies next to the elapsed time; it flips on each tick.
	 */
	private boolean blinkVisible = false;
    private static boolean firstLaunch = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity, so work posted to it runs on the thread that constructed the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Timer whose runnable toggles the elapsed-time view between visible and invisible. It is
     * started on Paused, and callers that stop it also set the view back to VISIBLE, since the
     * last tick may have left it hidden.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioCacheApi cacheBinding;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Context-menu switches: ringtone, notification and alarm entries start off, share entries on.
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * -1 until onCreate fills in StationNames.getDefaultIndex; it selects the station name used in
     * the default share text.
     */
    int themeIndex = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the long-press menu for playlist row index. Each entry's item id is the row index and
     * its group id names the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share),
     * which onContextItemSelected reads back. A null item at a valid index gets a generic header
     * and no track-info entry; an invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // corrupt playlist object
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
                // add custom menu for setting ringtone
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                // add custom menu for setting notification sound
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                // add custom menu for setting alarm sound
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                // add custom menu for share action
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio94171_activity_title);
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

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now in place and an action is pending, the
     * chain continues with the storage-permission step; otherwise the pending pair is dropped.
     * Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // we can now write settings - request permission to save ring tones, and come back
                if (pendingRequestCode != -1 && pendingItemId != -1)
                    requestRingtonePermission(pendingRequestCode, pendingItemId);
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player bar buttons. Play hands this playlist to the service and starts it at the playlist's
     * current index, or 0 without a playlist; pause and stop just send the service action. Prev
     * and next go through the service while it plays this playlist, and otherwise only move the
     * playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // send command to start playing
                Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                svc.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svc.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
                startService(svc);

                String eventPrefix = getEventPrefix();

                String activityTitle = getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // send command to pause
                Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null)  {
                // send command to stop
                Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {

            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(svc);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles based on the remembered mode, so SEQUENTIAL becomes SHUFFLE and any other
            // mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = currentPlaylistMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
            // playlist's mode or OFF when there is none; e.g. three presses from OFF return to
            // OFF.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

            if (playlist != null && playlist.repeatMode != null)
                mode = playlist.repeatMode;

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * A tapped row plays straight away; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0)
            return;

        playTrackAt(i);

        String eventPrefix = getEventPrefix();

        String activityTitle = getActivityTitleForAnalytics();

    }

    /**
     * The item id is a playlist index and the group id picks the action. Groups 1 to 3 start the
     * sound-setting chain, 4 shares the row, 6 opens track info, 11, 12, 13 and 19 download,
     * cancel or delete cached copies, 14 and 15 play, 16 and 17 pause or stop only the service's
     * current track, and 18 resets playback or stored progress. Unknown groups and id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id != -1) {

            // item selected - determine if it was a ringtone menu or notification sound menu
            int group = item.getGroupId();

            switch (group) {
                case 1: {
                    // For each sound type the write-settings grant is checked first;
                    // requestRingtonePermission then handles storage permission.
                    if (ringtoneMenuEnabled) {
                        // check for write settings permission first
                        if (canWriteSettings())
                            requestRingtonePermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }

                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        // check for write settings permission first
                        if (canWriteSettings())
                            requestRingtonePermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }

                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        // check for write settings permission first
                        if (canWriteSettings())
                            requestRingtonePermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }

                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareEvent = null;

                        if (playlist != null) {
                            AudioItem info = playlist.getItem(id);

                            if (info != null) {
                                String desc = describeNowPlaying(info);

                                if (desc.length() == 0) {
                                    // default to saying they're listening to the station in general
                                    desc = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                }

                                shareEvent = new Intent(android.content.Intent.ACTION_SEND);
                                shareEvent.setType("text/plain");
                                shareEvent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareEvent != null) {
                            startActivity(shareEvent);
                        }
                    }

                    break;
                }
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);

                        if (info != null) {
                            pendingTrackItem = info;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case 11: {
                    // perma-cache item and play
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);

                        // Two PendingIntents get separate RequestCodes.next() values so neither
                        // replaces the other. One plays the row through AudioService with its
                        // index, playlist id, manager prefix and title, and carries the other,
                        // which reloads this playlist's file through the manager. The cache
                        // service receives the play intent with the download; when it is not
                        // bound, the same request goes out as a DOWNLOAD service intent.
                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            // we'll use a PendingIntent from this service to auto-play when cached
                            int requestCode = RequestCodes.next();

                            // create an Intent for the audio service to play the item
                            Playlist playlist = this.playlist;
                            String title = info.title;
                            Intent intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);

                            intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", id);
                            intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

                            if (playlist != null)
                                intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist.id);

                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94171_PlaylistManager.getPrefix());

                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);

                            // the service reloads the playlist through the playlist manager before playing
                            Intent loadIntent = Radio94171_PlaylistManager.createLoadIntent(this, "Radio94171_playlist.json");

                            intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoPlayPending != null) {
                                if (audioCacheService != null)
                                    audioCacheService.downloadItem(info.uri, false, true, autoPlayPending);
                                else {
                                    // use a service intent - this is required if the audio cache service isn't already running
                                    // when we try to download an item
                                    Intent service = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    service.putExtra("com.galravik.californiaradio.extra.FROM_URI", info.uri);
                                    service.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                                    service.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(service);
                                }

                                String eventPrefix = getEventPrefix();

                                String activityTitle = getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case 12: {
                    // perma-cache item
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);

                        if (info != null && info.isDownloadable() && !info.type.isLiveStream()) {
                            // Downloads without auto-play; the service-intent fallback sends
                            // AUTOPLAY false and no play intent.
                            if (audioCacheService != null)
                                audioCacheService.startDownload(info.uri);
                            else {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", info.uri);
                                intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }
                // Cancelling works only through the bound cache service; without it nothing
                // happens.
                case 13:
                    // cancel perma-cache
                    if (playlist != null && audioCacheService != null) {
                        AudioItem info = playlist.getItem(id);

                        if (info != null)
                            audioCacheService.cancelDownload(info.uri);
                    }

                    break;
                case 19: {
                    // delete perma-cache item
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(id);

                        if (info != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(info.uri);
                            else {
                                Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", info.uri);
                                startService(intent);
                            }

                        }
                    }

                    break;
                }
                case 14:
                case 15: {
                    // play & resume
                    playTrackAt(id);

                    String eventPrefix = getEventPrefix();

                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this playlist is the service's and the row
                        // is its current index, so choosing them on any other row does nothing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }

                    break;
                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }

                    break;
                case 18:
                    // stop & reset
                    if (audioService != null && playlist != null) {
                        // On the current track the service resets playback and the row's stored
                        // progress goes to 0; on any other row only the stored progress is
                        // cleared, which needs the cache service. The list is redrawn when either
                        // happened.
                        boolean update = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;

                            audioService.setAutoStart(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getItemKey(id), 0);

                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
                            update = true;
                        }

                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else
            return super.onContextItemSelected(item);
    }

    /**
     * Sets up the player bar, list and saved state, reads auto-play requests from the launch
     * intent, then gets the playlist. Unless the manager is already loading or expanding, an
     * expandable playlist is loaded through the manager and any other is built directly from the
     * track resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // This local hides the field of the same name; it is set from the saved state, forced true
        // when an info fetch was in progress, and combined with the field to choose the load age.
        boolean showingTrackInfo = false;

        setToolbarTitle(R.string.Radio94171_activity_title);

        // The music_controls stub becomes the radio_controls layout; -1 leaves the inflated
        // layout's own id in place, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // set layout resource
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            // fire the inflate statement
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);

        }

        // assign UI elements
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
            themeIndex = StationNames.getDefaultIndex(this);

        // Restores what onSaveInstanceState wrote: dialog texts and scroll offset, the last failed
        // stream URI, an item whose info was still being fetched, the title, and the refresh and
        // expandable flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore title text
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // auto-play
        Intent startIntent = getIntent();
        // Auto-play on start applies only to a fresh launch that did not come from a notification;
        // the AutoPlayTrack extra is read in every case.
        boolean auto = savedInstanceState == null;

        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            // don't auto-start when launched from a notification
            auto = auto && !startIntent.getBooleanExtra("fromNotification", false);
        }

        // only auto-start on a fresh launch
        autoPlayOnStart = auto;

        // check if loading or expansion is already in progress (we may have rotated portrait<->landscape)
        if (!Radio94171_PlaylistManager.isLoadingOrExpanding(this)) {
            // check to see if we have a playlist that needs expanding
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio94171_track_types, R.array.Radio94171_track_files);

            if (playlistExpandable) {
                // The load uses a 86400000 ms (24-hour) maximum age on a normal start and 0 while
                // a track info dialog is being restored.
                needRefreshAction = true;

                // load the saved copy, which will re-expand the playlist if it's too old
                schedulePlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // set up the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.path = "Radio94171/radio_playlist_462573_504518_94171";

                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio94171_track_files,
                        R.array.Radio94171_track_titles, R.array.Radio94171_track_descriptions,
                        R.array.Radio94171_track_types);

                tracks.source = Playlist.PlaylistSource.AUTOMATIC;

                tracks.shuffleMode = currentPlaylistMode();

                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = this.getClass().getName();

                // get the final playlist instance
                playlist = tracks.build();

                // populate and display the playlist
                refreshPlaylistView();
            }
        } else {
            // still loading or expanding
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio94171_track_types, R.array.Radio94171_track_files);

            // A recreated activity keeps the expandable flags restored from the bundle, while a
            // fresh one recomputes them above; the spinner is shown only for an expansion, not for
            // a plain load.
            if (Radio94171_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // adjust volume controls to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Checks the orientation of the screen
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Applied last, after the stub is inflated, so the player-bar views it tints exist.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows the track info view inflated here and filled in
     * onPrepareDialog, and 3 is an indeterminate progress dialog shown while info is fetched. OK
     * or cancel on 2 resets showingTrackInfo; cancelling 3 while a task is pending cancels it,
     * clears the item and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                // getting track info
                ProgressDialog dialog2 = new ProgressDialog(this);

                dialog = dialog2;

                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);

                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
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
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * the refresh item only when needRefreshAction is set; a spinner requested before the menu
     * existed starts here. The superclass variant taking the inflater completes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // determine if "share" is part of the main menu or an action
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                showRefreshAction();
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

    /**
     * Cancels a running info fetch and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        // stop pending track info task (if any)
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle items leave eventHandled false, so they also reach the superclass after the mode
     * is set; the repeat items count as handled only when a playlist exists. Go-to-current-track
     * only shows the no-current-track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null)  {
                    // send command to stop
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }

                eventHandled = true;
                break;
            }
            // Share text prefers the service's now-playing text, unless it is the no-track string,
            // plus its item URI when shareable. Without a service track it describes the
            // playlist's current row, and an empty result falls back to the station's name.
            case R.id.share: {
                // intent to share now playing track status
                String desc = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, title);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (desc.length() > 0)
                            desc += " ";

                        desc += item2.uri;
                    }
                } else if (playlist != null) {
                    // describe currently selected playlist item
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();

                        desc = describeNowPlaying(item2);
                    }
                }

                if (desc.length() == 0) {
                    // default to saying they're listening to the station in general
                    desc = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                startActivity(sharingIntent);

                eventHandled = true;
                break;
            }
            // The scroll position is saved before the rebuild so it can be restored when the
            // expanded playlist is shown.
            case R.id.refresh: {
                // re-expand the playlist
                saveListState();
                expandPlaylist();

                String eventPrefix = getEventPrefix();

                String activityTitle = getActivityTitleForAnalytics();

                eventHandled = true;
                break;
            }
        }

        if (!eventHandled)
            eventHandled = super.onOptionsItemSelected(item);

        return eventHandled;
    }

    /**
     * Saves scroll position and current track each time the activity leaves the foreground, and
     * resets retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();

        // save the playlist state
        saveListState();

        // clear this flag
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the trackInfo fields into the
     * view, showing a section's heading, rule and text only when its field is non-empty. For 3 it
     * starts the fetch that later replaces the progress dialog with dialog 2: stream status for
     * live streams, tags from an asset file descriptor for bundled tracks, and a remote read
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading;
                View line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                // An empty or missing title shows the track_has_no_title text instead of a blank
                // line.
                if (textView != null)
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView =  (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)  trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scroll the scrollview to the right place
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posting the scroll waits until the text has been laid out, so
                            // trackInfoScrollY lands on the saved position after a rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingTrackItem;

            if (item !=null) {
                // A stream whose last fetch failed, or one with a null URI, skips the network and
                // shows the dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    // live stream - fetch the stream status info, unless this source failed last time
                    if (isNewSource(item.uri)) {
                        // do this as a background task
                        pendingTrackItem = item;

                        StreamInfoTask.AudioListener receiver = new StreamInfoTask.AudioListener() {
                            // A failed fetch also ends here, with ShoutcastInfo.empty(), which shows
                            // the track info without stream details.
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            // Only codes -3 and -1 keep the url in lastBadHtml.
                            @Override
                            public void onError(String url, int code) {
                                if (code == -3 || code == -1)
                                    lastBadHtml = url;
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(receiver);

                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener receiver = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // Runs when tags have been read: the progress dialog is removed and
                            // the track info dialog opened with artist, album and year filled and
                            // an empty Shoutcast section.
                            pendingTask = null;
                            pendingTrackItem = null;

                            // close the progress dialog
                            removeDialog(3);

                            // A null result (the tags could not be read) shows no track info.
                            if (info == null)
                                return;

                            trackInfoTitle = info.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);

                        pendingTask = task;

                        try {
                            String uri = item.uri;

                            // include album, if there is one
                            String albumFolder = playlist != null ? playlist.folder : null;

                            // An album folder prefixes the asset path; e.g. folder music and uri
                            // a.mp3 open music/a.mp3.
                            if (albumFolder != null && !"".equals(albumFolder))
                                uri = albumFolder + "/" + uri;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package; the catch clears the pending state and
                            // removes the progress dialog.
                            AssetFileDescriptor fd = getAssets().openFd(uri);

                            task.execute(fd);

                        } catch (IOException ex) {
                            ex.printStackTrace();

                            pendingTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // close the progress dialog
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(receiver);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed right after it appears.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // close the progress dialog
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made with code 1, 2 or 3: a grant sets the matching sound for
     * pendingItemId, while a denial or an empty result from an interrupted request does nothing.
     * Other codes go to the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // ringtone permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - perform action
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                // notification sound permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - perform action
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3: {
                // alarm sound permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - perform action
                    setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset pending request
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back from stop with an expandable playlist re-checks the manager's status: EXPANDED
     * expands again, SAVED loads with a 24-hour (86400000 ms) maximum age, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // check for modified playlist
        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Radio94171_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // try re-loading the playlist
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // schedule a load, so that we will re-expand the playlist if it's too old
                schedulePlaylistLoad(86400000);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the scroll offset of an open track info dialog, the pending info
     * item, the failed stream URI, the title and the refresh flags under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // save scroll pos
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save data into bundle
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
     * Binds the audio service unless a binding exists or is pending, and registers the three local
     * receivers; the null checks stop a second registration because onStop unregisters and nulls
     * each one.
     */
    @Override
    public void onStart() {
        super.onStart();

        audioSourceType = PodcastPreferences.getPlayerType(this);

        // make sure the service is currently bound - if not, re-bind it
        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent svc = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

            bindService(svc, audioConnection, BIND_AUTO_CREATE);
        }

        // register a receiver for audio service events
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");

            iFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

             audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
        }

        // register a receiver for set ringtone service events
        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
        }

        // register a receiver for playlist manager responses
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.galravik.californiaradio.Radio94171.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
        }

        // force initial update
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart and saves state: the playlist is saved when expandable unless the manager is
     * already saving or expanding, the cache sync is cancelled, the service unbound, receivers
     * unregistered and the ticker removed from both views it may be posted on. Cached view
     * references are cleared so they are looked up again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist state unless the playlist manager is already saving or expanding it
        if (playlistExpandable && !Radio94171_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // stop background audio cache task (if running)
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            // unbind from service
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // unregister receiver for audio service events
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // unregister receiver for set ringtone service events
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // unregister receiver for playlist manager
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // stop the progress ticker
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);

        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // clear these values so they are re-bound next time around
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
        // intentionally empty
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Row whose info is being fetched for dialog 3; saved as a parcelable so a rotation during the
     * fetch resumes the flow.
     */
    AudioItem pendingTrackItem;

    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Contents of the track info dialog, set by the fetch callbacks and read by onPrepareDialog;
     * an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Stream URI whose last info fetch failed with code -1 or -3; volatile, so a write from the
     * task's callback is visible to reads on other threads without locking.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Cached title view; null makes setTrackTitle look it up again and makes updateNowPlayingUi
     * rewrite the title, which playTrackAt and onStop rely on by clearing it.
     */
    private TextView trackTitleView;
}
