/*
 * Runs a radio station screen that lists a playlist in a RecyclerView and drives playback through
 * a bound AudioService, while downloads go to AudioCacheService and playlist loading, expanding
 * and saving go to Radio94195_PlaylistManager. onCreate either builds the playlist from resource
 * arrays or asks the manager for it. onStart binds the audio service and registers local broadcast
 * receivers, and onStop saves the list, unbinds and unregisters them. Service and manager results
 * come back as broadcasts that update the shared playlist field, the title, the time text and the
 * play and pause buttons. Autoplay flags, the pending permission request and the pending
 * track-info lookup are fields carried between callbacks.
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
 * Acts as the click listener for the transport buttons and as the row click and context menu
 * listener of its PlaylistAdapter, so playback requests from this screen pass through the methods
 * below.
 */
public class Radio94195 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set only when the audio connection reports the service, and cleared in onDestroy. Clicks and
   * broadcasts can arrive before binding finishes, so the uses below check it for null first.
   */
  private AudioService audioService;

  /**
   * Receives the service once bindService succeeds, from onStart or playTrack, and reconciles this
   * screen's playlist with whatever list the service already holds.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef. The audioService null checks that
      // follow guard the case where get() yields nothing.
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Refreshes the title, time and buttons at once, so a screen reopened during playback shows
      // the live state before any broadcast arrives.
      updateNowPlaying();

      // if service is paused, start animation on time text in case of an indefinitely long break
      if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // There are three outcomes. If the service holds a non-empty list that isSameAs this one,
      // the screen adopts the service's object, so both share one current index and state. If the
      // service has no list or an empty one, it is given this screen's list. If it plays some
      // other non-empty list, both lists are left as they are.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // autoPlayTrack takes precedence over autoPlayOnLoad. Both are cleared after use, so a
        // later reconnect does not restart playback; onStop unbinds and onStart binds again.
        // As in refreshList, playback starts only when the service is stopped, or paused on some
        // other playlist.
        boolean canAutoPlay = audioService.isStopped() ||
                              (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnLoad = false;
        }
        else if (autoPlayOnLoad) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayOnLoad = false;
        }
      }
    }

    // Only the bound flag is dropped here. audioService keeps its last reference until onDestroy
    // clears it.
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Set when the cache connection reports its service. The download actions in the context menu
   * call it directly when it is present and otherwise send an intent to AudioCacheService.
   */
  private AudioCacheService audioCacheService;

  private boolean cacheBound;

  private AudioCacheApi sessionHolder;

  /**
   * On connect, points the cache service at audio_cache.dat and then calls mergeAndDelete with
   * this station's Radio94195_cache.dat. On disconnect, both the bound flag and sessionHolder are
   * cleared.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.setActiveFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio94195_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      sessionHolder = null;
    }
  };

  private AudioServiceReceiver audioServiceReceiver;

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the audio service's local broadcasts; it is registered in onStart and removed in
   * onStop. Broadcasts arriving while the service plays some other playlist are ignored, so this
   * screen's title, time and buttons stay untouched.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
        intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
        // The state extra is the name of an AudioService.PlayerState constant. A missing or
        // unrecognised name makes valueOf throw, since Enum.valueOf accepts only exact constant
        // names.
        switch (AudioService.PlayerState.valueOf(state)) {
          // Playing restores the running title, shows the pause button and ends any paused
          // blinking, leaving the time visible.
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              // stop blinking and leave the time visible
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused keeps the current time but starts the blinker, which toggles the time text on
          // and off until Playing, Stopped or Preparing stops it.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) {
              blinker.start();
            }
            break;
          // Stopped resets the seek bar and time to zero and clears the title, unless the title
          // already shows the no_track text, which is then kept.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinker != null && currentTimeView != null) {
              // stop blinking and leave the time visible
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing already counts as playing for the buttons. It shows the service's
          // now-playing text and zeroes the seek bar and time for the new track.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinker != null && currentTimeView != null) {
              blinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          default:
            break;
        }

        // Every state change redraws all rows, so the row state drawn by the adapter follows the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty or missing text becomes the no_track string. If the service is already Stopped
        // and the title shows anything other than no_track, a late text is replaced by an empty
        // title, so a stopped player does not show a track name again.
        String playingText = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
        if (playingText == null || playingText.length() == 0) {
          playingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
          // clear the title when the text arrives after the track was stopped
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            playingText = "";
          }
        }
        setTrackTitle(playingText);
      }
      else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
        // Errors reuse the title line. A broadcast without a message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's broadcasts. LOADED and EXPANDED both install
   * Radio94195_PlaylistManager.getCurrentPlaylist() as this screen's playlist. NOT_LOADED starts
   * an expansion, whose result comes back as EXPANDED or ERROR.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's list with
        // the old one. resume is true when the service has no list or holds this same list, and
        // false when it plays some other list, which is then not taken over.
        boolean resume = audioService != null &&
                         (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Loaded lists start with repeat OFF, while shuffle comes from getPlaylistMode, so a
        // shuffle choice saved in preferences survives a reload.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio94195_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before the list is shown. When the service holds the same list, the track the
          // service is on is marked current in the new object before the adapter draws it.
          syncServicePlaylist(playlist);

          refreshList();
          // Writes the freshly loaded list back through the manager with the modes just applied.
          savePlaylist();

          if (resume) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();

          // if service is paused and we're playing the playlist, start animation on time text in case of an indefinitely long break
          if (audioService != null && isPlayingPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      }
      else if ("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // On NOT_LOADED the list is built afresh through expandPlaylist, which also shows the
        // refresh spinner.
        expandPlaylist();
      }
      else if ("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Installs the list the same way as for LOADED, but without a save, because expandPlaylist
        // already asked the manager to save after expanding. The spinner started by expandPlaylist
        // is hidden whether or not a list arrived.
        boolean resume = audioService != null &&
                         (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio94195_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (resume) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshAction();
      }
      else if ("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING has an effect: it
        // stops the refresh spinner after a failed expansion.
        String statusValue = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
        if (statusValue != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

  // in case the playlist has changed since AudioService was created, here we sync it to this new one
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service or no new list, nothing happens. When the service has no list, the new one
    // is handed over directly. Otherwise the service's list decides the steps below.
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepare();
        // Index carrying runs only when the service's list does not match this screen's playlist
        // field. If the service's list is not even the same list as the new one, the method
        // returns and the service keeps its own.
        if (!svcPlaylist.matches(playlist)) {
          if (!svcPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's own index is kept while it still points at the item the service is
          // playing. Otherwise the playing item is searched for in the new list, first as a whole
          // item and then by uri alone. For example, a track that a reload moved from row 4 to row
          // 2 is found by indexOf and gets index 2.
          int activeItemIndex = svcPlaylist.getCurrentIndex();
          if (activeItemIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(activeItemIndex), audioService.getCurrentItem())) {
            // active item doesn't match what's loaded, so try to find it
            AudioItem activeItem = audioService.getCurrentItem();
            if (activeItem != null) {
              activeItemIndex = newPlaylist.indexOf(activeItem);
              if (activeItemIndex == -1) {
                // still not found, try to find by uri only
                activeItemIndex = newPlaylist.indexOfUri(activeItem.uri);
              }
            }
            else {
              activeItemIndex = -1;
            }
          }
          // An index of -1 or one past the end is ignored, leaving the new list's own current
          // index.
          if (newPlaylist.isValidIndex(activeItemIndex)) {
            newPlaylist.setCurrentIndex(activeItemIndex);
          }
        }

        // Copies the service's player state into the list the service is about to receive, so both
        // report the same state.
        newPlaylist.playerState = audioService.getPlayerState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * The list the adapter shows. After onServiceConnected adopts the service's list, or a hand-over
   * gives this one away, it can be the same object the service plays, so index changes here may
   * reach playback.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Mirrors the text passed to setTrackTitle, even when no title view exists. It is compared with
   * no_track and saved in instance state.
   */
  private String statusText;

  private boolean retainingConfig;

  /**
   * Polls the service once a second while it plays. Each run shows the current position and
   * re-posts itself only while isPlaying is true, so the chain ends by itself on pause or stop. A
   * position of -1 shows as 0:00. It runs on the seek bar's queue when a seek bar exists and on
   * the time view's queue otherwise; onStop removes it from both.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * The PLAYLIST_MODE preference wins. Without it, the mode comes from this playlist, then from
   * the service, and finally defaults to SEQUENTIAL. For example, with nothing saved, no playlist
   * yet and a bound service in SHUFFLE, the result is SHUFFLE. A saved name that is not a
   * ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
   * Every entry uses the row position as its item id, so onContextItemSelected gets the track
   * index from getItemId and the action from the group id. An invalid position gives an empty
   * menu.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 opens the track info flow. It is offered only for a real item; without one, the
        // header falls back to a generic title.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Each sound entry appears only when its allow flag is set. The ringtone entry also needs a
      // phone radio, the same check setAsRingtoneOrSound makes again later.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem aItem) {
    // Groups 1 to 19 are this screen's actions, and each handled group returns true even when its
    // guards let nothing happen. Any other group, and an item id of -1, which carries no track
    // index, are passed to the superclass.
    int index = aItem.getItemId();
    if (index != -1) {
      switch (aItem.getGroupId()) {
        case 1:
          // Ringtone
          if (ringtoneAllowed) {
            // Setting a sound needs both write access to system settings and storage permission.
            // Write access is asked for first when it is missing, and onActivityResult continues
            // with the storage request once it is granted.
            if (canWriteSettings()) {
              requestStoragePermission(1, index);
            } else {
              // we'll only get here on API23+
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2:
          // Notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, index);
            } else {
              // we'll only get here on API23+
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3:
          // Alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, index);
            } else {
              // we'll only get here on API23+
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 4:
          // Share
          if (shareAllowed) {
            // The share text comes from listeningToText. If that were empty, the station name from
            // StationNames, looked up with defaultColor, would be used instead.
            Intent sendIntent = null;
            String shareText = "";
            if (playlist != null) {
              AudioItem item = playlist.getItem(index);
              if (item != null) {
                shareText = listeningToText(item);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
        case 6:
          // Show track info
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              pendingItem = item;
              showDialog(3);
            }
          }
          break;
        case 11:
          // Download and autoplay
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              int autoPlayRequestCode = RequestCodes.next();
              String title = item.title;
              Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
                                  Radio94195_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
              }
              Intent loadIntent = Radio94195_PlaylistManager.createLoadIntent(this, "Radio94195_playlist.json");
              playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
                                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
              if (autoPlayIntent != null) {
                // With a bound cache service, the download is requested directly. Otherwise the
                // same request goes to AudioCacheService as a DOWNLOAD intent carrying the uri,
                // the autoplay flag and the PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);
                } else {
                  Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(downloadIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          // Download
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (item.isDownloadable()) {
                if (!item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(item.uri);
                  } else {
                    Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  }
                }
              }
            }
          }
          break;
        case 13:
          // Cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;
        case 14:
          // Play
        case 15:
          // Play/resume
          playTrack(index);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17:
          // Stop
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);

              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18:
          // Clear playing state and position
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.resetPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
              }
              refresh = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
              refresh = true;
            }

            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();   // needed to clear progress bar in list
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Delete download
          if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.uri);
              } else {
                Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(aItem);
      }

      return true;
    }

    return super.onContextItemSelected(aItem);
  }


  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored. Any other row
    // starts playing through playTrack.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Reconciles the cache service's record for each playlist item with the files on disk and with
   * the service's playback, off the main thread. onPostExecute redraws the list only when a record
   * changed. The activity field must be set before execute, since doInBackground reads the
   * playlist and both services through it.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio94195 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object aArg0) {
      Boolean changed = (Boolean) aArg0;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      // Does nothing without a playlist and a cache service. With an audio service, it checks
      // files, queued downloads and playing states; without one, it checks files only.
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean cachingEnabled = CachePreferences.isCachingEnabled();
        boolean autoQueue = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is compared instead of the
          // service's current item, and playingThisList stays false, so the current-item sync
          // below is skipped.
          AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int listSize = activity.playlist.size();
          for (int i = 0; i < listSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              // A flagged entry whose file is gone loses its flag. A DOWNLOADED entry gets the
              // flag when its file exists and is reset to NONE when it does not. With caching
              // disabled, fileExists is false for every entry, so, for example, every DOWNLOADED
              // entry becomes NONE.
              if (activity.audioCacheService.isAvailable(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);
                // make sure the cached files still exist
                if (entry.flagged) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                // make sure downloading and playing items are current
                CacheItem.CacheState state = entry.state;
                // With auto-download on, a queued entry starts downloading unless its item is not
                // downloadable or is a live stream. Entries still marked PLAYING or STREAMING
                // become STOPPED unless they are the service's current item on this list.
                if (autoQueue && state == CacheItem.CacheState.QUEUED) {
                  // start a download
                  if (item.isDownloadable()) {
                    if (!item.type.isLiveStream()) {
                      activity.audioCacheService.startDownload(item.uri);
                    }
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!playingThisList || !isCurrentItem) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // keep the current item's state in sync with the service
              if (playingThisList && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without an audio service, only the file checks run. The continue statements skip
          // entries that need no change, so changed is set only after a real update.
          int listSize = activity.playlist.size();
          for (int i = 0; i < listSize && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isAvailable(uri)) {
                CacheItem entry = activity.audioCacheService.getItem(uri);
                // make sure the cached files still exist
                if (entry.flagged) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                  if (!fileExists) {
                    activity.audioCacheService.setItemFlag(uri, false);
                  }
                  else {
                    continue;   // no change
                  }
                }
                else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = cachingEnabled && activity.audioCacheService != null && entry.fileName != null && entry.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(entry.fileName)).exists();
                  if (fileExists) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;   // no change
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return changed;
    }
  }

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask syncTask;

  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * These codes equal context menu groups 1 to 3, so onContextItemSelected passes its group id
   * straight through as the permission request code.
   */
  private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
  private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

  /**
   * Request code for startActivityForResult on the system write settings screen, kept apart from
   * the permission request codes.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Carry the chosen action and track across the rationale dialog, the permission prompt and the
   * write settings screen; -1 means nothing is pending. They are not saved in instance state, so a
   * recreated activity starts with -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * Records the request, then takes one of three routes. If permission is already granted, the
   * sound is set at once and the pending pair is cleared. After an earlier denial, a rationale
   * dialog comes first. Otherwise the system prompt is shown and onRequestPermissionsResult
   * finishes the work.
   */
  private void requestStoragePermission(int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
                             new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  // The default label sits on the negative case, so any button other than OK drops
                  // the pending request.
                  default:
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio94195.this,
                                                      new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      pendingRequestCode);
                    // the result of the request is handled in onRequestPermissionsResult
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
      else {
        // request the permission, the result of which is handled in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // permission has already been granted
      switch (requestCode) {
        case REQUEST_STORAGE_PERMISSION_RINGTONE:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_STORAGE_PERMISSION_ALARM:
          setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains the need first, then opens the system screen for this package's write settings
   * access. onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION rechecks the access and moves
   * on to the storage permission step.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
                         new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.galravik.californiaradio"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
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
   * Lower-cases the fixed prefix, so the result is "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Sets a playlist built from path, modes and owner class as the manager's current playlist. It
   * then sends EXPAND with the resource array ids that describe the tracks and the file name to
   * save to afterwards. The spinner shown here is hidden when PLAYLIST_EXPANDED arrives, or an
   * ERROR broadcast with status ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.galravik.californiaradio.Radio94195.PlaylistManager.action.EXPAND",
                               null, getApplicationContext(), Radio94195_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio94195/radio_playlist_462573_504518_94195";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio94195_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94195_track_files);
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94195_track_titles);
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94195_track_descriptions);
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94195_track_types);
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94195_playlist.json");
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * The SAVE intent carries only the file name. The list itself reaches the manager through
   * setCurrentPlaylist, which is why that call comes before startService.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.galravik.californiaradio.Radio94195.PlaylistManager.action.SAVE", null, this, Radio94195_PlaylistManager.class);
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94195_playlist.json");

    Radio94195_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  /**
   * True when the resource arrays call for the manager's load and expand path; false means
   * onCreate builds the list directly. It survives recreation through instance state and gates
   * saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Set in onCreate for a fresh launch that was not opened from a notification. Whichever of
   * onServiceConnected or refreshList first runs with both a playlist and a service may play track
   * 0, and then clears it.
   */
  private boolean autoPlayOnLoad;

  /**
   * The argument is sent as the MAX_AGE_MILLISECS extra; no timer is started here. Callers pass 0
   * or 86400000, which is 24 hours in milliseconds. The answer arrives as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED.
   */
  private void schedulePlaylistLoad(long delay) {
    Intent intent = new Intent("com.galravik.californiaradio.Radio94195.PlaylistManager.action.LOAD", null, this, Radio94195_PlaylistManager.class);

    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94195_playlist.json");
    intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
    startService(intent);
  }

  /**
   * Example: title "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)". A
   * remote item also gets a space and its uri appended. Without a title only the uri is used, with
   * no remote suffix. The result is always wrapped in the listening_to string, even when the text
   * inside is empty.
   */
  private String listeningToText(AudioItem item) {
    String listeningTo = "";
    if (item != null) {
      String trackName = item.title;
      if (trackName != null && trackName.length() > 0) {
        String albumName = item.album;
        String artistName = item.artist;
        String shoutcastName = item.year;
        boolean addAlbum = albumName != null && albumName.length() > 0;
        boolean addArtist = artistName != null && artistName.length() > 0;
        boolean addShoutcast = shoutcastName != null && shoutcastName.length() > 0;
        // Parts inside the brackets keep the order album, artist, year: album "Live", no artist
        // and year "2001" give "Song (Live, 2001)".
        if (addAlbum || addArtist || addShoutcast) {
          listeningTo = trackName + " (";
          if (addAlbum) {
            listeningTo += albumName;
            if (addArtist) {
              listeningTo += ", " + artistName;
            }
            if (addShoutcast) {
              listeningTo += ", " + shoutcastName;
            }
          }
          else if (addArtist) {
            listeningTo += artistName;
            if (addShoutcast) {
              listeningTo += ", " + shoutcastName;
            }
          }
          else if (addShoutcast) {
            listeningTo += shoutcastName;
          }
          listeningTo += ")";
        }
        else {
          listeningTo = trackName;
        }
        if (item.hasShareableUri()) {
          String suffix = item.uri;
          if (listeningTo.length() > 0) {
            listeningTo += " ";
          }
          listeningTo += suffix;
        }
      }
      else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          listeningTo = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, listeningTo);
  }

  /**
   * These fields feed dialog 2 in onPrepareDialog and are saved and restored with the instance
   * state, so an open track info dialog comes back after rotation with the same text and scroll
   * position.
   */
  String trackInfoTitle;
  String trackInfoDescription;
  boolean showingTrackInfo;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  volatile String lastBadHtml;            // html of a stream that has no shoutcast info
  private View trackInfoView;             // host for track info popup
  AudioItem pendingItem;                  // track for which we're getting track info
  int trackInfoScrollY;                   // y coord of track info popup scroll pos, in pixels
  TrackInfoTask pendingTask;

  /**
   * One listener serves both buttons, so callers switch on which. The cancel listener covers
   * dismissal by the back key or a touch outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                    DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * Empty messages are skipped. A single Toast is kept and only its text replaced, so quick
   * repeated toggles update the same toast.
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

  private Toast toast = null;

  /**
   * statusText keeps the text even when the title view cannot be found, because it is also
   * compared with no_track and saved with the instance state.
   */
  private void setTrackTitle(String name) {
    statusText = name;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(name);
    }
  }

  /**
   * The list's current index changes even when nothing is sent. The item comes from the adapter.
   * The list is handed over and a play request with TRACK_INDEX is started only when that item
   * exists and the service is bound. Nulling trackTitleView makes updateNowPlaying set the title
   * again from the service. An unbound service is bound with the same intent.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
      startService(intent);

      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }

    }
  }

  /**
   * True only when this screen's list isSameAs the list the service holds. Receivers and buttons
   * use it to ignore playback of another list.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * When both views exist, exactly one of play and pause is visible: pause shows only while this
   * list is playing.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * True for a non-null uri that differs from lastBadHtml. Dialog 3 uses it to decide whether a
   * live stream is queried or shown without stream info.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the activity. Track info results are shown through it.
   */
  private final Handler mainHandler = new Handler();

  private boolean serviceBound = false; // if the service is bound
  /**
   * Set as soon as onStart calls bindService, and cleared in onStop, so onStart does not bind a
   * second time while a connection is pending.
   */
  private boolean bindRequested = false; // if we are in the process of waiting for binding
  /**
   * The menu's refresh item, expanded while a load or expansion runs. It is null until
   * onCreateOptionsMenu runs, and whenever the menu drops refresh.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a showRefreshAction call made before the menu existed. onCreateOptionsMenu replays
   * it, and it is saved with the instance state.
   */
  private boolean progressPending;

  /**
   * These flags gate the sound and share context menu entries; both the menu builder and
   * onContextItemSelected check them.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;

  private boolean shareVisible = true;

  /**
   * Keeps the refresh item in the menu. onCreate sets it whenever the playlist is expandable.
   */
  private boolean needRefreshAction;

  protected LinearLayoutManager layoutManager;

  /**
   * Called by the track-info helpers once dialog 3 is gone: the finished lookup is cleared, as
   * showTrackInfo does.
   */
  void clearTrackInfoLookup() {
    pendingTask = null;
    pendingItem = null;
  }

  /**
   * Called by the track-info helpers after they fill the fields: the new info opens at the top.
   */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the pending lookup, then on the main handler closes spinner dialog 3, fills the track
   * info fields and opens dialog 2. With stream info other than ShoutcastInfo.empty(), the info
   * text lists status, listeners, peak, maximum and bitrate; otherwise only the item title is
   * used. Artist, album and year are emptied, and scrolling starts at the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    pendingTask = null;
    pendingItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);

          String trackInfo = "";
          if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // For example, item title "Jazz" and song title "Blue" give "Jazz", two line
            // separators, then "Blue"; an empty song title leaves just "Jazz".
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
            trackInfo = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = trackInfo;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Write settings access is a runtime grant only from API 23; older versions always pass.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    else {
      return Settings.System.canWrite(this);
    }
  }

  private int themeColor = 0xDFFFFFFF;
  private int accentColor = 0xDFFFFFFF;

  int defaultColor = -1;

  /**
   * A swatch of -1 means no palette color, so the toolbar theme's primary color is used. If no
   * toolbar_theme attribute resolves, the previous themeColor is kept. The accent is derived from
   * the chosen color. Play, pause, stop and the title and time texts are tinted with themeColor;
   * accentColor is only stored.
   */
  private void applyToolbarColor(int swatchColor) {
    if (swatchColor == -1) {
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
      }
    }
    else {
      this.themeColor = swatchColor;
    }

    this.accentColor = this.themeColor;
    int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.themeColor);
    }

    ImageView view = (ImageView) findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(this.themeColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(this.themeColor);
    }
    view = (ImageView) findViewById(R.id.stop);
    if (view != null) {
      view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony, so only a device reporting
   * PHONE_TYPE_NONE is treated as having no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks run in order: mounted storage, a playlist, a valid track, not a live stream, and for
   * ringtones a phone radio. Each failure shows its own toast. On success, SetRingtoneService gets
   * the item, the playlist folder and the type, and reports back through the broadcasts
   * SetRingtoneReceiver is registered for.
   */
  private void setAsRingtoneOrSound(int trackIndex, final int ringtoneType) {

    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else {
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private int swatchColor;

  /**
   * Maps the three RingtoneManager types used here to display names. Any other type throws, so
   * callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resId = R.string.ringtone;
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(resId);
  }

  /**
   * The adapter is created once and afterwards only given the new playlist. The saved scroll
   * position is applied after either path.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_radio94195));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // Follows the same autoplay rule as onServiceConnected: autoPlayTrack beats autoPlayOnLoad,
    // and playback starts only when the service is stopped or paused on another list. Both flags
    // are cleared once a playlist and a service exist, so launch autoplay happens at most once.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayOnLoad = false;
      }
      else if (autoPlayOnLoad) {
        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
          playTrack(0);
        }
        autoPlayOnLoad = false;
      }
    }
  }


  /**
   * Set in onCreate from the default display's rotation.
   */
  private int currentRotation = -1;

  private static final String PREFERENCES_NAME = "com.galravik.californiaradio.AudioActivity";
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  private static final String PREF_CURRENT_TRACK = "currentTrack";

  /**
   * Opens a named shared file for the shuffle and repeat modes. The list position, player state
   * and current track go to the activity's own getPreferences file, so the two stores are
   * separate.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFERENCES_NAME, 0);
  }

  /**
   * Scrolls to the saved row, or to row 0 when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int pos = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's player state and current index. commit writes synchronously before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, index);
          if (playlist != null) {
            AudioService.PlayerState state = playlist.playerState;
            editor.putString(PREF_PLAYER_STATE, state.name());
            int track = playlist.getCurrentIndex();
            editor.putInt(PREF_CURRENT_TRACK, track);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * If the menu item does not exist yet, the request is remembered in progressPending for
   * onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progressPending = false;
    }
    else {
      progressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF. A missing playlist or mode
   * counts as OFF, so the first tap gives ONE_TRACK.
   */
  private void toggleRepeatMode() {
    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

  /**
   * Uses getPlaylistMode, so a saved preference decides the current mode even when the playlist
   * holds another.
   */
  private void toggleShuffleMode() {
    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    }
    else {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
  }

  /**
   * Updates the service, this playlist and the REPEAT_MODE preference, then shows the toast when
   * one is given. Menu callers pass null, so no toast appears.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Sets the mode on both this list and the service's list, which may be different objects. It
   * then saves PLAYLIST_MODE, so getPlaylistMode, and the loads and expansions that call it, pick
   * the mode up later.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Track to play once on launch, from the AutoPlayTrack intent extra; -1 means none.
   */
  private int autoPlayTrack = -1;

  /**
   * The dark muted color, when not -1, paints the controls bar. The vibrant light color goes to
   * applyToolbarColor, which falls back to the theme for -1.
   */
  @Override
  protected void onToolbarSwatchReady(int darkMutedColor, int vibrantLightColor) {
    if (darkMutedColor != -1) {
      swatchColor = darkMutedColor;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarColor(vibrantLightColor);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands this list to the service and asks for the list's current index, or 0 when there
      // is no playlist.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service when it plays this list. Otherwise only the list's
        // own index moves and the rows are redrawn, without starting playback.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
      } else if (id == R.id.indicator_shuffle) {
        toggleShuffleMode();
      }
      else if (id == R.id.indicator_repeat) {
        toggleRepeatMode();
      }
    }
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
    // fields, read the launch extras, then obtain the playlist. The playlist comes either directly
    // from resources or through the manager, unless the manager is already busy.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio94195_activity_title);

    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      // With -1, which is View.NO_ID, the inflated root keeps the id it has in its own layout.
      controls.setInflatedId(-1);
      View view = controls.inflate();
      if (view == null) {
        controls.setVisibility(View.GONE);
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

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultColor == -1) {
      defaultColor = StationNames.getDefaultIndex(this);
    }

    // True only when a track info lookup was in progress. Together with showingTrackInfo, it makes
    // the load request use a max age of 0.
    boolean restoring = false;   // true if we are restoring instance state after rotation
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      restoring = pendingItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Autoplay on load happens only on a fresh launch not opened from a notification; recreation
    // after rotation never sets it.
    autoPlayOnLoad = savedInstanceState == null && !fromNotification;

    // If the manager is already loading or expanding, no new request is made and its broadcast
    // will deliver the list; a running expansion shows the spinner.
    if (!Radio94195_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio94195_track_types,
                                                 R.array.Radio94195_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        schedulePlaylistLoad(showingTrackInfo || restoring ? 0L : 86400000L);
      }
      else {
        // A list that needs no expansion is built synchronously from the four resource arrays and
        // shown at once. Autoplay then waits for the service connection.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio94195/radio_playlist_462573_504518_94195";
        Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Radio94195_track_files,
                                                              R.array.Radio94195_track_titles,
                                                              R.array.Radio94195_track_descriptions,
                                                              R.array.Radio94195_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.ownerClassName = getClass().getName();
        playlist = loaded.build();

        refreshList();
      }
    }
    else {
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                       R.array.Radio94195_track_types,
                                                                       R.array.Radio94195_track_files);
      }

      if (Radio94195_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // Records the rotation the screen was created in.
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      currentRotation = display.getRotation();
    }

    applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        // track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        dialog = builder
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
      case 3:
        // 'getting track info' spinner
        ProgressDialog pdlg = new ProgressDialog(this);
        dialog = pdlg;
        pdlg.setMessage(getString(R.string.getting_track_info));
        pdlg.setIndeterminate(true);
        pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              // Dropping the spinner means the next showDialog(3) builds a new one.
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

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshItem = null;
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
    // Cancels any running track info lookup and drops the service reference before the superclass
    // destroys the activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
      // Share prefers the service's now-playing text plus the item's uri when it is shareable.
      // With no track, it uses the list's current item through listeningToText, and with nothing
      // at all, the station name.
      case R.id.share:
        String listeningTo = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, trackName);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.hasShareableUri()) {
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += item2.uri;
          }
        }
        else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = listeningToText(playlist.getCurrentItem());
          }
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(sendIntent);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The scroll position is saved before expanding, so the reloaded list returns to it
        // through refreshList.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
        }
        else {
          handled = false;
        }
        break;
      // The shuffle entries set the mode but still report not handled, so the superclass also
      // receives them.
      case R.id.shuffle_mode_off:
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        handled = false;
        break;
      default:
        handled = false;
        break;
    }

    if (handled) {
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving on every pause keeps the stored scroll row and current track up to date for the next
    // refreshList.
    saveListState();
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      // Each optional section of dialog 2 shows only when its text is non-empty, with heading,
      // divider and text toggled together. An empty title shows track_has_no_title.
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll offset is applied from a posted runnable, after this call
                // returns, and only when a description is shown.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // Starts the lookup that fits the item. Live streams use StreamInfoTask, unless the uri
        // equals lastBadHtml. Assets use AssetInfoTask on an opened file descriptor, and
        // everything else uses RemoteInfoTask. Every result ends in dialog 2.
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingItem = item;
              StreamInfoTask streamTask = new StreamInfoTask(new Radio94195_ShoutcastInfoListener(this, item));
              pendingTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          }
          else {
            pendingItem = item;
            TrackInfoListener listener = new Radio94195_TrackInfoLoadedListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              pendingTask = assetTask;
              try {
                String filePath = item.uri;
                // Assets live under playlist.folder when it is set: folder "audio" and uri
                // "a.mp3" give "audio/a.mp3".
                String prefix = playlist != null ? playlist.folder : null;
                String assetPath;
                if (prefix != null && !"".equals(prefix)) {
                  assetPath = prefix + "/" + filePath;
                }
                else {
                  assetPath = filePath;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
              }
              catch (IOException ex) {
                // A missing or unopenable asset still ends in dialog 2: the pending lookup is
                // cleared and Radio94195_ShowTrackInfoTask is posted for the item.
                ex.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (mainHandler != null) {
                  mainHandler.post(new Radio94195_ShowTrackInfoTask(this, item));
                }
              }
            }
            else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
              pendingTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no item to look up, the spinner is closed and the failure told from a posted
          // runnable, after this prepare call returns.
          if (mainHandler != null) {
            mainHandler.post(new Radio94195_TrackInfoErrorTask(this));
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

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STORAGE_PERMISSION_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_STORAGE_PERMISSION_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    // Applies only to expandable lists. An EXPANDED status triggers a fresh expansion and a SAVED
    // status a load with the 24 hour max age; other statuses do nothing.
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();
      PlaylistStatus status = Radio94195_PlaylistManager.getStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        schedulePlaylistLoad(86400000L);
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
    retainingConfig = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The keys match the ones read in onCreate. The scroll offset is read from the live dialog
    // view only while dialog 2 is showing; otherwise it is not written and onCreate falls back to
    // 0.
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    // Binds once per start, guarded by serviceBound and bindRequested, and registers each receiver
    // only when it is not already registered. updateNowPlaying then refreshes the controls if the
    // service is already bound.
    super.onStart();

    // The stored preference replaces the initial STREAM value on every start.
    playerType = PodcastPreferences.getPlayerType(this);  // the player type is stored in the preferences

    if (!serviceBound && !bindRequested) {
      bindRequested = true;

      Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galravik.californiaradio.Radio94195.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateNowPlaying();
  }

  @Override
  public void onStop() {
    // Saves the list unless the manager is saving or expanding, cancels the sync task, unbinds,
    // unregisters all three receivers and stops the progress updater on both views. trackTitleView
    // and seekBar are dropped so they are looked up again after a restart.
    super.onStop();

    if (playlistExpandable && !Radio94195_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Acts only while the service plays this list. The title is set only when trackTitleView is
   * null, as after playTrack or onStop, so a title set from a broadcast is not overwritten. The
   * updater is removed before it is reposted, so only one chain runs.
   */
  void updateNowPlaying() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String positionText = position != -1 ? TimeFormatter.format(position) : "0:00";
        setTimeText(positionText);
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        // no track playing
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio94195_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private PlayerType playerType = PlayerType.STREAM;

  // alternates the visibility of the current time while playback is paused
  private boolean showTimeOnNextBlink = false;
  /**
   * Each tick flips the time view between visible and invisible. Stopping leaves whichever state
   * was last set, which is why callers make the view visible after blinker.stop().
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(showTimeOnNextBlink ? View.VISIBLE : View.INVISIBLE);
        showTimeOnNextBlink = !showTimeOnNextBlink;
      }
    }
  });


  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION:
        if (canWriteSettings()) {
          if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
            requestStoragePermission(pendingRequestCode, pendingTrackIndex);
          }
        } else {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

}
