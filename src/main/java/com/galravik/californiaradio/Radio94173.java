/*
 * Drives a radio station screen: it lists the station's tracks in a RecyclerView, controls
 * playback through a bound AudioService, and keeps cached audio entries in step through a bound
 * AudioCacheService. Playlists are either built straight from string-array resources or loaded and
 * expanded by the playlist manager service. The manager's results come back as local broadcasts,
 * are handed to the audio service by syncServicePlaylist, and then refresh the adapter. Audio
 * service broadcasts drive the title, time, seek bar and play/pause buttons, while a runnable
 * polls the position once a second during playback. Receivers and the service binding live from
 * onStart to onStop, and long-press menus lead to sharing, downloads, a track info dialog, and a
 * permission chain for setting a track as a system sound.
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
 * Acts as the click listener for the transport buttons and as both adapter callbacks;
 * refreshPlaylistAdapter passes this activity to PlaylistAdapter three times for those roles. Most
 * state below is touched only on the main thread, except the fields CacheSyncTask reads in the
 * background.
 */
public class Radio94173 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Copied into autoPlayOnStart by onCreate, but only on a fresh start that did not come from a
	 * notification, so rotation or reopening from the notification never triggers autoplay.
	 */
	private static final boolean AUTOPLAY_DEFAULT = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" case.
	 */
	static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Used to communicate between receiver, service, and activity. */
	private LocalBroadcastManager localBroadcastManager;

	/**
     * Dialog to show while getting track info.
     */
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
     * Dialog showing the track info.
     */
	private static final int STATUS_DIALOG = 2;

	/** Intent receiver for audio service broadcasts */
	private AudioServiceReceiver audioServiceReceiver;

	/** Intent receiver for set ringtone service broadcasts */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Intent receiver for playlist manager broadcasts */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** Most recent playlist */
	private Playlist playlist;

	/** Value used to look up the fallback share title. */
	int listeningColor = -1;

	/** The request code for a permission request, if any. */
	private int pendingRequestCode = -1;

	/** The index for a permission request, if any. */
	private int pendingItemIndex = -1;

	/** True if bound to the audio cache service. */
	private boolean audioCacheBound;

	/** The most recent play button */
	private ImageButton playButton;

	/** The most recent pause button */
	private ImageButton pauseButton;

	/** The most recent stop button */
	private ImageButton stopButton;

	/** True if a track info dialog should be showing. */
	boolean showingTrackInfo;

	/** The view for the most recent track info dialog. */
	private View trackInfoView;

	/** Current scroll offset for the track info dialog. */
	int trackInfoScrollY;

	/** Title for the track info dialog. */
	String trackInfoTitle;

	/** Album for the track info dialog. */
	String trackInfoAlbum;

	/** Artist for the track info dialog. */
	String trackInfoArtist;

	/** Year for the track info dialog. */
	String trackInfoYear;

	/** Shoutcast info for the track info dialog. */
	String trackInfoShoutcast;

	/** Description for the track info dialog. */
	String trackInfoDescription;

	/** Most recent track info requested. */
	AudioItem pendingTrackItem;

	/** The async task that's getting an audio item's track info. */
	TrackInfoTask trackInfoTask;

	/** Text that isNewTrackText compares against. */
	volatile String lastBadHtml;

	/** Connection to the audio service */
	private AudioService audioService;

	/** Cache API */
	private AudioCacheApi cacheService;

	/** The audio cache service */
	private AudioCacheService audioCacheService;

	/** The most recent seek bar */
	private SeekBar seekBar;

	/** The most recent time-current view */
	private TextView timeCurrentView;

	/** True if the playlist is retrieved remotely or is to be randomized. */
	private boolean playlistExpandable;

	/** True if we should autoplay the playlist when creating activity. */
	private boolean autoPlayOnStart;

	/**
     * Swatch color used as the music controls background.
     */
	private int toolbarColor;

	/**
     * True if the activity has a retained non-configuration instance.
     */
	private boolean retainedInstance;

	/** List of station playlist entries */
	protected RecyclerView recyclerView;

	/** Layout manager for the station playlist */
	protected LinearLayoutManager layoutManager;

	/** Status text, which may be the same as the title text view contents */
	private String statusText;

	/** (Optional) Refresh menu item */
	private MenuItem refreshMenuItem;

	/** Player mode from the podcast preferences. */
	private PlayerType playerMode = PlayerType.STREAM;

	/** True if refresh action should start spinning when ready, else stop. */
	private boolean progressWhenReady;

	/** True if we need and have the refresh action and need to update it. */
	private boolean needRefresh;

	/** Reusable toast */
	private Toast toast = null;

	/**
     * Tint color for the music controls.
     */
	private int toolbarThemeColor = 0xdfffffff;

	/**
     * Toolbar swatch color derived from the tint color.
     */
	private int toolbarSwatchColor = 0xdfffffff;

	/** True if the audio service is bound. */
	private boolean serviceBound = false;

	/** True if the audio service has been requested and not yet bound. */
	private boolean serviceStartRequested = false;

	/**
	 * Gates context menu group 1 in two places: onCreateItemContextMenu adds the ringtone entry
	 * only when this is true and the device has phone service, and onContextItemSelected ignores
	 * group 1 while it is false.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * Gates context menu group 2 (notification sound) in both menu creation and selection, as
	 * ringtoneEnabled does for group 1.
	 */
	private boolean notificationSoundEnabled = false;

	/**
	 * Gates context menu group 3 (alarm sound) in both menu creation and selection.
	 */
	private boolean alarmSoundEnabled = false;

	/**
	 * Gates context menu group 4; when true, each track's long-press menu offers sharing its
	 * listening text.
	 */
	private boolean shareEnabled = true;

	/**
	 * Read by onCreateOptionsMenu: true keeps the share item as an always-visible action with its
	 * share icon, false removes it from the menu.
	 */
	private boolean shareMenuShown = true;

	/**
	 * Phase of the paused-time blink; the blink runnable applies it and then flips it, so
	 * successive ticks alternate between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Blinks the current-time view while playback is paused. The audio receiver and the service
	 * connection start it on Paused, and the Preparing, Playing and Stopped states stop it and
	 * force the view visible again, so the time is never left hidden.
	 */
	private final BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// A null time view skips the tick entirely, so the phase does not advance until
				// the view exists.
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
	 * onPrepareDialog use it to run dialog work after the current callback returns.
	 */
	private final Handler handler = new Handler();

	/** Display rotation on previous layout, or -1 if unknown. */
	private int displayRotation = -1;

	/** Number of an item to autoplay when creating, or -1 not to autoplay. */
	private int autoPlayTrack = -1;

	/**
	 * Its onReceive ignores every intent it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	/**
	 * Turns audio service broadcasts into UI changes. onStart registers it with the local
	 * broadcast manager for the five actions below and onStop unregisters it, so it only runs
	 * while the screen is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a different playlist are dropped, so playback started from another
			// screen cannot change this screen's controls or list.
			if (!isPlayingCurrentPlaylist()) {
				// We don't care.
				return;
			}
			if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
				intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException on an unknown name and
				// NullPointerException on a missing extra, so the service must always send a valid
				// state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing resets the position display to 0:00 and the seek bar to 0, so the
					// previous track's time is not shown while the next one buffers.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true hides play and shows pause during preparation, the same as
						// the Playing state.
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Paused shows the play button and starts the blink; the position itself is
					// left as the last update set it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;
					case Playing:
						// updateNowPlayingUi also restarts the one-second progress poll, which
						// otherwise stops rescheduling itself when playback stops.
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Stopped:
						// onStop drops the seekBar reference, so it is looked up again here before
						// it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null && timeCurrentView != null) {
							blinkHandler.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A null title, or one that already reads no_track, is left alone; any
						// other text, such as an error or the last track name, is blanked when
						// playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				// Update item statuses in list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Row views draw each item's playing state, so the whole list is redrawn after any
				// state change.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches show the position as text through TimeFormatter; the seek bar is
				// moved only when it is currently held.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
				// Missing or empty text shows no_track. Nonempty text is shown as-is unless the
				// service is stopped and the current status is something other than no_track, in
				// which case the title becomes empty.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					// Avoid overwriting "loading" and other interim messages
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			}
			else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place instead of clearing it.
				String error = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Neither broadcast needs further handling here.
			if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, a missing saved playlist starts an expansion, and errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist yet or holds one that isSameAs the old local playlist. The check is
				// made first because the local playlist is overwritten below.
				boolean autoplay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Repeat always comes back OFF from getRepeatMode, while shuffle comes from the
				// saved preference, then the playlists, then SEQUENTIAL.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				// The manager hands over the playlist through its static holder, not through the
				// broadcast intent, so a null value leaves the local playlist unchanged.
				Playlist newPlaylist = Radio94173_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service gets the new list first so the current track
					// index is carried over, then the adapter shows it, and finally the manager is
					// asked to save it.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// Only a loaded playlist is saved here; the expand request already sets
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (autoplay) {
						// Reassigns the same list and the player type 3 that syncServicePlaylist
						// sets, but only when the service was on this playlist or had none.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update title display after possibly changing title text and duration
					updateNowPlayingUi();

					// Start blinking current position
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService
								.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be read, so the entries are built from resources and
				// expanded instead.
				expandPlaylist();
			}
			else if ("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same test as in the loaded branch, taken before the local playlist is replaced.
				boolean autoplay = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				Playlist newPlaylist = Radio94173_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when the manager returned no playlist, so it cannot keep
				// spinning forever after an expansion.
				hideRefreshItem();
			}
			else if ("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
			else if ("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and valueOf
				// throws on a name outside PlaylistStatus.
				String statusName = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Reconciles each playlist item's cache entry with the cache preferences, the files on disk
	 * and the player's current state, on a background thread. It reads the activity's playlist and
	 * service fields through radio, and returns true when any entry changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio94173 radio;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// With no playlist or no bound cache service nothing is checked and the task reports
			// no change.
			if (radio.playlist == null || radio.audioCacheService == null) {
				if (radio.playlist != null) {
					AudioCacheService service = radio.audioCacheService;
				}
			}
			else {
				// Both preferences are read once per run, so a change during the loop takes effect
				// on the next run.
				boolean cacheEnabled = CachePreferences.isCachingEnabled();
				boolean pendingEnabled = CachePreferences.isAutoDownloadEnabled();
				if (radio.audioService != null) {
					// When the service is playing another playlist, AudioItem.empty() stands in
					// for the playing item, so no item of this list can match it.
					boolean thisPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem playingItem =
							thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int size = radio.playlist.size();
					changed = false;
					// The loop checks isCancelled before each item, so cancelling from onStop
					// stops it between items rather than mid-item.
					for (int pos = 0; pos < size && !isCancelled(); pos++) {
						AudioItem item = radio.playlist.getItem(pos);
						if (item != null) {
							String path = item.uri;
							boolean playingThisItem = item.isSameAs(playingItem);
							// If this item is in cache
							if (radio.audioCacheService.isAvailable(path)) {
								// Get cache item
								CacheItem cacheItem = radio.audioCacheService.getItem(path);
								// Preserved items lose the flag when caching is off or the cached
								// file is gone. Unflagged DOWNLOADED items become preserved if
								// caching is on and the file exists, and otherwise drop to NONE.
								// Either case counts as a change.
								if (cacheItem.flagged) {
									// If cache preserve flag is set
									if (!cacheEnabled
											|| !radio.isCachedFileAvailable(cacheItem.fileName)) {
										// Clear preserve flag
										radio.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Not preserved. If downloaded and the file is still available
									if (cacheEnabled
											&& radio.isCachedFileAvailable(cacheItem.fileName)) {
										// Set preserve flag
										radio.audioCacheService.setItemFlag(path, true);
									}
									else {
										// Set status to none
										radio.audioCacheService
												.setItemStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// If queued status and downloading is enabled
								CacheItem.CacheState state = cacheItem.state;
								// The state comes from the cacheItem fetched above. Queued items
								// start downloading only when auto-download is on and the item is
								// downloadable and not a live stream.
								if (pendingEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										radio.audioCacheService.startDownload(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!thisPlaylist || !playingThisItem) {
										radio.audioCacheService
												.setItemStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, depending on isStreaming, and PAUSED while paused.
							if (thisPlaylist && playingThisItem) {
								// If player is playing
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService
												.setItemStatus(path, CacheItem.CacheState.STREAMING);
									}
									else {
										radio.audioCacheService
												.setItemStatus(path, CacheItem.CacheState.PLAYING);
									}
								}
								else if (radio.audioService.isPaused()) {
									radio.audioCacheService
											.setItemStatus(path, CacheItem.CacheState.PAUSED);
								}
								else {
									// A player that is neither playing nor paused leaves the
									// current item's status alone and skips the change flag.
									continue;
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the preserve flag and NONE status are
					// reconciled; no downloads are started and no playing states are touched.
					int size = radio.playlist.size();
					changed = false;
					for (int pos = 0; pos < size && !isCancelled(); pos++) {
						AudioItem item = radio.playlist.getItem(pos);
						if (item != null) {
							String itemUri = item.uri;
							if (radio.audioCacheService.isAvailable(itemUri)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(itemUri);
								if (cacheItem.flagged) {
									// Preserve cache while its file is available
									if (cacheEnabled && radio.isCachedFileAvailable(cacheItem.fileName)) {
										// A preserved item whose file is still present needs no
										// work, so the change flag stays as it was.
										continue;
									}
									else {
										// Clear preserve flag
										radio.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Not preserved. If downloaded and the file is still available
									if (!cacheEnabled || !radio.isCachedFileAvailable(cacheItem.fileName)) {
										// Set status to none
										radio.audioCacheService
												.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									else {
										// Set preserve flag
										radio.audioCacheService.setItemFlag(itemUri, true);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
			// Previous update was cancelled; nothing to update.
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the main thread; a cancelled run, an unchanged result or a missing list
			// skips the redraw.
			if (!isCancelled() && changed && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * onStop cancels and clears this task.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Uses the activity title string as the analytics name.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94173_activity_title);
	}

	/**
	 * Fixed analytics type for this screen; getEventName builds its event name from the same word.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/** True if the cache file with this name exists. */
	private boolean isCachedFileAvailable(String fileName) {
		// False for a null or empty name or when no cache service is bound; otherwise it checks
		// whether a file exists at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Hands a new playlist to the audio service, keeping the service's current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without both a bound service and a new playlist. When the service has its
		// own playlist, the current track is carried over and the service's player state is copied
		// onto the new list before it is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Compares against the playlist field, which the receiver has already set to
				// newPlaylist. If the lists do not match and the service's list is not the same
				// playlist either, the method returns and the service keeps its own list.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Falls back to searching only when the service's index is -1 or points at an
					// item other than the one it is playing. Example: the service is at index 4
					// but playing item X, and X sits at 2 in the new list, so index becomes 2. The
					// search tries the item itself first, then its URI.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that was not found stays -1, fails isValidIndex, and leaves the new
					// list's own current index in place.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds share text as title, then "(artist, album, year)" with only the present parts, then
	 * the URI when the item allows sharing it. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)". The result is always passed through the listening_to format,
	 * so even a null item yields that format with an empty track part.
	 */
	private String listeningText(AudioItem currentItem) {
		String trackTitle = "";
		if (currentItem != null) {
			// Use track title with artist, album and year if we have any, otherwise the item's uri
			String trackName = currentItem.title;
			if (trackName != null && trackName.length() > 0) {
				String trackArtist = currentItem.artist;
				String trackAlbum = currentItem.album;
				String trackYear = currentItem.year;

				// Append track title
				trackTitle = trackName;

				// Append album, artist, and year parts if any
				boolean haveArtist = trackArtist != null && trackArtist.length() > 0;
				boolean haveAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean haveYear = trackYear != null && trackYear.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					trackTitle += " (";
					if (haveArtist) {
						trackTitle += trackArtist;
						if (haveAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveAlbum) {
						trackTitle += trackAlbum;
						if (haveYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (haveYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				// The URI is appended only for items that report a shareable URI, separated by one
				// space.
				if (currentItem.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += currentItem.uri;
				}
			}
			else {
				// An item without a title falls back to its raw URI; a null or empty URI leaves
				// the track part empty.
				String itemTitle = currentItem.uri;
				if (itemTitle != null && itemTitle.length() > 0) {
					trackTitle = currentItem.uri;
				}
			}
		}

		// Use humanized share text
		String format = getString(R.string.listening_to, trackTitle);
		trackTitle = format;
		return trackTitle;
	}

	/**
	 * Stores the request code and item index so later callbacks can finish the job. Without
	 * storage write permission it either shows the rationale dialog first or asks the system
	 * directly, and onRequestPermissionsResult then completes the request. With the permission
	 * already granted it sets the sound at once.
	 */
	private void requestSoundPermission(int requestCode, int index) {
		// Store for onActivityResult
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		// If we don't have permission to write external storage
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain external storage permission request
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The positive button asks with pendingRequestCode, which is
									// the same code stored above. Any other button, and cancelling
									// the dialog, clear both pending values so a later result
									// cannot act on a stale item.
									case DialogInterface.BUTTON_POSITIVE:
										// Request file write permission
										ActivityCompat
												.requestPermissions(Radio94173.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else {
				// Request file write permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Already have file write permission; proceed directly
			switch (requestCode) {
				// Codes 1, 2 and 3 stand for ringtone, notification and alarm, the same numbers
				// used as context menu group ids and handled in onRequestPermissionsResult.
				case 1:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Nothing is waiting on a callback in the direct path, so the pending values are
			// cleared right away.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds: onCreate passes 0 or one day and onRestart passes one day. The outcome is
	 * handled by the manager broadcasts registered in onStart.
	 */
	private void startPlaylistLoad(long maxAgeInMsecs) {
		Intent intent = new Intent("com.galravik.californiaradio.Radio94173.PlaylistManager.action.LOAD", null, this, Radio94173_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94173_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMsecs);
		startService(intent);
	}

	/**
	 * Called by the track-info helpers once the tags are in: clears the task and pending item, as
	 * showTrackInfo does.
	 */
	void clearTrackInfoLookup() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Called by the track-info helpers after the fields are set: the dialog opens scrolled to the
	 * top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the running lookup immediately, then posts the UI work so it runs after the current
	 * callback. The posted part removes the progress dialog, fills the track info fields, and
	 * shows STATUS_DIALOG, whose views onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the pending dialog
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					String shoutcast = "";

					// If station info is available
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						// Assign title
						String eol = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol
									+ shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Assign Shoutcast stats
						shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + eol;

						shoutcast += getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + eol;

						shoutcast += getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners) + eol;

						shoutcast += getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners) + eol;

						shoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						// Ordinary stream; just assign track name
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;

					// Set unused fields empty
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					// Assign description
					trackInfoDescription = item.description;

					// Scroll to top
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// Show track info
					showDialog(STATUS_DIALOG);

					isNewTrackText(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which can be the same
	 * object after onServiceConnected adopts it. It then saves the mode for getPlaylistShuffleMode
	 * and shows the toast only for a nonempty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String messageText) {
		Playlist serviceTarget = null;
		Playlist localTarget = playlist;
		if (audioService != null) {
			serviceTarget = audioService.getPlaylist();
		}
		if (localTarget != null) {
			localTarget.shuffleMode = newMode;
		}
		if (serviceTarget != null) {
			serviceTarget.shuffleMode = newMode;
		}

		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name so getPlaylistShuffleMode can restore it with valueOf;
				// commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Toast notification
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist and saves it under REPEAT_MODE.
	 * Playlists built or loaded later take their repeat mode from getRepeatMode, not from this
	 * saved key.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save to preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Toast notification
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * One click listener serves both OK and Cancel, so it must tell the two apart by the which
	 * argument; the cancel listener covers back-press or an outside tap.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new
				AlertDialog.Builder(Radio94173.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Binding is what makes audioService non-null for this screen. On connect the screen adopts or
	 * hands over the playlist and runs the one-shot autoplay; on disconnect only the bound flag is
	 * cleared.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {

			// Get the service instance from the binder
			ServiceBinder b = (ServiceBinder) binder;
			// The null checks that follow cover a service reference that comes back null.
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			// Initialize the display
			updateNowPlayingUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState()
						== AudioService.PlayerState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}
			// If the service has no tracks it takes this playlist. If it already holds the same
			// playlist, this screen adopts the service's object and points the adapter at it, so
			// index and state changes are shared with the service.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null
						|| currentPlaylist.size() == 0) {
					// We have a new playlist; add it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(currentPlaylist)) {
					// Same playlist; use the service's playlist object.
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					// Tell adapter to follow the audio service object
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// An explicit track from the intent wins over the default autoplay. Either plays
				// only when the service is stopped, or paused on another playlist. Both are
				// cleared so that rebinding in a later onStart does not start playback again.
				if (autoPlayTrack >= 0) {
					boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// The && binds tighter than ||: playback starts when the service is stopped,
					// or when it is paused on a different playlist. A track paused on this
					// playlist is never restarted here.
					if (audioService.isStopped()
							|| !thisPlaylist
							&& audioService.isPaused()) {
						playTrackAt(autoPlayTrack);
					}
					// Avoid restarting playback again on restart
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| !thisPlaylist
							&& audioService.isPaused()) {
						// The default autoplay always starts from the first track.
						playTrackAt(0);
					}

					// Only autoplay after service starts the first time
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	/**
	 * Gives access to the cache service; on connect it selects the shared cache file and passes
	 * the activity-specific cache file name to mergeAndDelete.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Get the service instance from the binder
			ServiceBinder b = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) b.serviceRef.get();
			audioCacheBound = true;

			// Set the cache file names for this activity
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio94173_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioCacheBound = false;
			// The bound flag and cacheService are reset, but audioCacheService keeps its
			// reference, and CacheSyncTask and the context menu still test that field.
			cacheService = null;
		}
	};

	/**
	 * Polls the playback position about once a second and mirrors it into the seek bar and time
	 * text. It reposts itself only while the service reports playing, so it stops after a pause or
	 * stop until updateNowPlayingUi posts it again. It is queued on whichever view is present, and
	 * onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the time reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
     * Starts expanding the playlist entries for this activity in the playlist manager service.
     */
	private void expandPlaylist() {
		// Fetch the playlist items
		Intent intent = new Intent("com.galravik.californiaradio.Radio94173.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94173_PlaylistManager.class);

		// Hand a new playlist to the playlist manager.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		String deckPublicId = "Radio94173";
        String flipboardId = "radio_playlist_462573_504518_94173";
        // The same prefix is built in onCreate for playlists made from resources, so the two must
        // stay identical or the lists will not match.
        String remoteFilenamePrefix = deckPublicId+"/"+flipboardId;
		builder.path = remoteFilenamePrefix;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		// Repeat starts OFF regardless of any saved repeat preference.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Playlist playlist = builder.build();
		// The manager reads the playlist from its static holder, so it must be set before the
		// service is started.
		Radio94173_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94173_track_files);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94173_track_titles);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94173_track_descriptions);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94173_track_types);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94173_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise points the existing one at the current
	 * playlist, then scrolls to the saved list position. The pending autoplay runs here only when
	 * the service is already bound; otherwise onServiceConnected runs it.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio94173));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| !thisPlaylist
					&& audioService.isPaused()) {
				playTrackAt(autoPlayTrack);
			}
			// The explicit track is consumed whether or not it played. Control then falls through
			// to clear autoPlayOnStart too, so a later refresh cannot replay either kind.
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart) {
			boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped()
					|| !thisPlaylist
					&& audioService.isPaused()) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}
		autoPlayOnStart = false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a click on a row that is being removed, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * One Toast is reused and its text replaced, so quickly toggling shuffle or repeat shows the
	 * latest message.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; a layout without it makes this a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * A color of -1 means the toolbar theme's primary color is used; if the theme attribute is
	 * missing, toolbarThemeColor keeps its previous value. The swatch color is the theme's accent,
	 * with the theme color as fallback. Play, pause and stop icons are tinted, and the title and
	 * time text take the same color.
	 */
	private void applyToolbarColors(int plainColor) {
		// Without a given color, use the toolbar theme's color
		if (plainColor == -1) {
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				plainColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarThemeColor = plainColor;
			}
		}
		else {
			toolbarThemeColor = plainColor;
		}

		toolbarSwatchColor = toolbarThemeColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}

		ImageView imagePlay = (ImageView) findViewById(R.id.play);
		if (imagePlay != null) {
			imagePlay.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imagePause = (ImageView) findViewById(R.id.pause);
		if (imagePause != null) {
			imagePause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(toolbarThemeColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(toolbarThemeColor);
		}

		ImageView imageStop = (ImageView) findViewById(R.id.stop);
		if (imageStop != null) {
			imageStop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
     * Sets file as sound by user choice
     * @param itemIndex position of item to use as the ringtone.
     * @param mode Ringtone type.
     */
	private void setItemAsSound(int itemIndex, int mode) {
		// Permissions are requested before this is called
		if (Radio94173.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only ringtones need telephony; notification and alarm sounds skip this
						// check.
						if (hasPhoneService() || mode != RingtoneManager.TYPE_RINGTONE) {
							// Run this in a service
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(mode)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							soundTypeName(mode)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by this screen and throws for any other
	 * value, so callers must not pass other modes.
	 */
	private String soundTypeName(int mode) {
		String typeName;
		switch (mode) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(mode));
		}
		return typeName;
	}

	/**
	 * statusText is updated even when no view is found, because the receiver compares against it
	 * and onSaveInstanceState saves it.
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

	/**
	 * Moves the local playlist's current index, then takes the item through the adapter. A missing
	 * adapter or item stops here, but the index change stays. With a service, the playlist and a
	 * play intent for the position are sent to it.
	 */
	private void playTrackAt(int position) {
		Playlist currentPlaylist = playlist;
		// Set list's current track
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null) {
			return;
		}
		if (audioService != null) {
			// Hand the current playlist to the audio service
			audioService.setPlaylist(currentPlaylist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// Start playback at current item
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);
			startService(intent);

			// Look up the track title view again
			trackTitleView = null;
			if (!serviceBound) {
				// Bind our service so we can send commands directly
				serviceStartRequested = true;
				// While not yet bound, the play intent is reused to bind; onServiceConnected then
				// refreshes the UI.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return String.valueOf("Radio").toLowerCase() + "_event";
	}

	/**
	 * Each entry uses the list position as its item id and the action as its group id, and
	 * onContextItemSelected reads both back. An invalid position gives an empty menu. A null item
	 * gets the generic header and no track info entry, while sound and share entries are still
	 * added.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);

					int groupId = 6;
					menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
			}
			else {
				return;
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Holds the shuffle and repeat keys in a private file; the list position goes to the
	 * activity's own preferences through getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.galravik.californiaradio.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A saved preference wins, then the local playlist, then the service, then SEQUENTIAL. A
	 * playlist whose mode is null makes this return null, and a stored name outside ShuffleMode
	 * makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				return Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Constant, so every playlist loaded by the receiver restarts with repeat OFF.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Falls back to position 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		// Saves the first fully visible row; -1, meaning no row is fully visible, becomes 0. The
		// playlist's player state and current index are saved alongside it.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					AudioService.PlayerState state = playlist.playerState;
					editor.putString("playerState", state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service whose playlist isSameAs the local one; most receiver and
		// button logic depends on this test.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) the write-settings permission does not exist, so writing is
		// assumed allowed.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	private boolean isNewTrackText(String text) {
		// True for any non-null text different from lastBadHtml, which is restored from saved
		// state; onPrepareDialog uses it to decide whether to fetch stream info.
		return text != null && !text.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request like requestSoundPermission. OK opens the system write-settings
	 * screen, and its result returns to onActivityResult as request code 50. Cancel or dismissal
	 * clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		// Store for onActivityResult
		pendingRequestCode = requestCode;
		pendingItemIndex = index;

		// Ask for permission to write settings
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// We will end up at onActivityResult
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The screen is opened for the package named in this URI, which
								// matches this code's package declaration.
								intent.setData(Uri.parse("package:com.galravik.californiaradio"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; otherwise any phone type
		// other than NONE counts.
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		}
		else {
			// We can't write the media
			mExternalStorageAvailable = false;
		}
		return mExternalStorageAvailable;
	}

	/**
	 * Before the options menu exists, the spin request is deferred by setting progressWhenReady,
	 * and onCreateOptionsMenu later replays it.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also cancels a deferred spin request so a later menu creation does not start it.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only while the service is playing this screen's playlist. The title is set only when no
	 * title view is cached, the time shows the current position or 0:00, and the buttons follow
	 * the playing state.
	 */
	void updateNowPlayingUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				boolean playing = audioService.isPlaying();
				if (playing) {
					if (timeCurrentView != null) {
						// Removing any queued copy on this view before posting keeps repeated
						// calls from running two polling chains at once.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this screen's playlist; with both buttons present,
		// exactly one is visible.
		boolean mediaPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(mediaPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(mediaPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The manager reads the playlist from its static holder, so it is set before the SAVE request
	 * is started.
	 */
	private void savePlaylist() {
		// Save the retrieved playlist
		Intent intent = new Intent("com.galravik.californiaradio.Radio94173.PlaylistManager.action.SAVE", null, this, Radio94173_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94173_playlist.json");
		Radio94173_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returns false to the base class for custom window color handling.
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the stored request moves on to
	 * the storage permission step; otherwise it is dropped. Every code is still passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
	                             Intent intent) {
		switch (requestCode) {
			case 50:
				// Returned from the write settings screen
				if (canWriteSettings()) {
					// Both values are -1 when the request was cancelled in the dialog, and then
					// nothing is resumed.
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestSoundPermission(pendingRequestCode, pendingItemIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and indicators. Play, pause and stop go to the service as
	 * intents only when it is bound. Previous and next use the service while it is playing this
	 * playlist, and otherwise move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays from the playlist's current index, or index 0 when there is no playlist,
				// with player type 3 in the intent.
				intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL, so the
			// button always toggles between the two.
			Playlist.ShuffleMode mode = getPlaylistShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; a missing playlist or repeat mode
			// counts as OFF.
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (playlist != null && playlist.repeatMode != null) {
				mode = playlist.repeatMode;
			}
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id carries the list position and the group id picks the action. An id of -1 and
	 * unknown groups go to super, and every known group reports the item as handled even when a
	 * guard stops it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean itemWasSelected = true;
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			Intent intent = null;
			// itemId is the list position set by onCreateItemContextMenu.
			switch (groupId) {
				// Groups 1 to 3 first obtain the write-settings permission if needed and then the
				// storage permission. The code passed on equals the group number, which later
				// selects the sound type.
				case 1:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(1, itemId);
						}
						else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(2, itemId);
						}
						else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestSoundPermission(3, itemId);
						}
						else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(itemId);
							if (currentItem != null) {
								String bridgeUri = listeningText(currentItem);
								// listeningText always returns the listening_to format, so this
								// station name fallback applies only if that format yields an
								// empty string.
								if (bridgeUri.length() == 0) {
									// Use humanized share text
									String bridgeTitle = StationNames.getName(this, listeningColor);
									bridgeUri = getString(R.string.listening_to, bridgeTitle);
								}
								// Create the share intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, bridgeUri);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the item and opens the progress dialog; onPrepareDialog starts the lookup
				// for pendingTrackItem.
				case 6:
					if (playlist == null) {
						break;
					}
					AudioItem pos = playlist.getItem(itemId);
					if (pos != null) {
						pendingTrackItem = pos;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
					break;
				// Starts a download without autoplay, directly on the bound cache service or
				// through a DOWNLOAD intent when none is bound. Live streams and non-downloadable
				// items are skipped.
				case 12:
					if (playlist == null) {
						break;
					}
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
						AudioCacheService service = audioCacheService;
						if (service == null) {
							Intent cacheIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", currentItem.uri);
							cacheIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else {
							service.startDownload(currentItem.uri);
						}
					}
					break;
				case 13:
					if (playlist == null) {
						break;
					}
					// Cancelling needs the bound cache service; without it the request is dropped.
					if (audioCacheService == null) {
						break;
					}
					AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null) {
						audioCacheService.cancelDownload(cancelItem.uri);
					}
					break;
				// Downloads an item and plays it when done. A PendingIntent for AudioService PLAY
				// carries the index, player type 3, playlist id, manager prefix, optional title,
				// and a nested PendingIntent that reloads the saved playlist. It goes to the cache
				// service directly or through a DOWNLOAD intent with AUTOPLAY set.
				case 11:
					if (playlist == null) {
						break;
					}
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = downloadItem.title;
						Intent intent1 =
								new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
						intent1.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", itemId);
						intent1.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intent1.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent1.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94173_PlaylistManager.getPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							intent1.putExtra("com.galravik.californiaradio.extra.TITLE", itemTitle);
						}
						String filename = "Radio94173_playlist.json";
						Intent loadIntent = Radio94173_PlaylistManager.createLoadIntent(this, filename);
						intent1
								.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", PendingIntent
										.getService(this, RequestCodes.next(), loadIntent, 0));
						// Each PendingIntent gets its own code from RequestCodes.next(). With
						// flags 0, a reused code for the same action and service would return an
						// earlier PendingIntent with the earlier item's extras, because extras are
						// not part of the match.
						PendingIntent intent2 = PendingIntent.getService(this, requestCode, intent1, 0);
						if (intent2 != null) {
							AudioCacheService player = audioCacheService;
							if (player != null) {
								player.downloadItem(downloadItem.uri, false, true, intent2);
							}
							else {
								Intent playIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								playIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", downloadItem.uri);
								playIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
								playIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", intent2);
								startService(playIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pauses only when the chosen row is the service's current item on this same
				// playlist; any other row is ignored.
				case 16: {
					if (audioService == null) {
						break;
					}
					if (playlist == null) {
						break;
					}
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId));
					if (!isCurrent) {
						break;
					}
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent3);
					break;
				}
				// Stops under the same condition as the pause entry: the row must be the service's
				// current item on this playlist.
				case 17: {
					if (audioService == null) {
						break;
					}
					if (playlist == null) {
						break;
					}
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId));
					if (!isCurrent) {
						break;
					}
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent3);
					break;
				}
				// For the current item the service resets playback and the cached progress is set
				// to 0. For other items only the cached progress is reset, which needs a bound
				// cache service. The list is redrawn only when something changed.
				case 18: {
					if (audioService == null) {
						break;
					}
					if (playlist == null) {
						break;
					}
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId));
					boolean changed = false;
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				case 19:
					if (playlist == null) {
						break;
					}
					if (audioCacheService == null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							Intent deleteIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
					else {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							audioCacheService.deleteItem(item.uri);
						}
					}
					break;
				default:
					itemWasSelected = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else {
			itemWasSelected = super.onContextItemSelected(menuItem);
		}
		return itemWasSelected;
	}

	/**
	 * Setup order matters: the control layout is inflated before its buttons are looked up, and
	 * saved state is restored before the playlist decision, which reads showingTrackInfo. The
	 * playlist is then built from resources, loaded by the manager, or left to a load that is
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title bar text
		setToolbarTitle(R.string.Radio94173_activity_title);

		// Inflate the music controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// An id of -1 keeps the id that the inflated layout's root already has, instead of
			// replacing it with a new one.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Connect audio playback events to the play button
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

		// Set up the playlist view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the default is set here; the share fallbacks pass this index to
		// StationNames.getName.
		if (listeningColor == -1) {
			listeningColor = StationNames.getDefaultIndex(this);
		}

		// Restore instance state if any
		boolean trackInfoPending;
		// trackInfoPending becomes true when the info dialog was showing or a lookup was in
		// progress, and it then forces the playlist load below to use a max age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restore status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restore flag to show progress spinner when action becomes ready
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			// Restore flag that says Refresh menu MUST exist
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			// Restore flag that says playlist can be retrieved or generated
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// Check for parameters passed in the intent
		Intent intent = getIntent();
		boolean comesFromNotification = false;
		if (intent != null) {
			// -1, the default when the extra is absent, means no explicit track;
			// refreshPlaylistAdapter and onServiceConnected read it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			comesFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay only if first time creating
		autoPlayOnStart = false;
		// A recreated activity, or one opened from the notification, never autoplays, so rotating
		// the screen does not restart the stream.
		if (savedInstanceState == null && !comesFromNotification) {
			autoPlayOnStart = AUTOPLAY_DEFAULT;
		}

		// If not loading playlist, set up playlist.
		if (!Radio94173_PlaylistManager.isLoadingOrExpanding(this)) {
			// Is playlist expandable?
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio94173_track_types,
					R.array.Radio94173_track_files);
			if (playlistExpandable) {
				// Expand or retrieve playlist.
				needRefresh = true;

				// Allow remote auto-update only if not showing track info
				long maxAgeInMilliseconds = showingTrackInfo || trackInfoPending ? 0 : DateUtils.DAY_IN_MILLIS;
				startPlaylistLoad(maxAgeInMilliseconds);
			}
			else {
				// Expand entries
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				String deckPublicId = "Radio94173";
				String flipboardId = "radio_playlist_462573_504518_94173";
				String remoteFilenamePrefix = deckPublicId+"/"+flipboardId;
				builder.path = remoteFilenamePrefix;
				Playlist.PlaylistExpander tracksBuilder = builder
						.withResources(this,
								R.array.Radio94173_track_files,
								R.array.Radio94173_track_titles,
								R.array.Radio94173_track_descriptions,
								R.array.Radio94173_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// In case user rotates before playlist load completes while updating existing playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio94173_track_types,
						R.array.Radio94173_track_files);
				needRefresh = playlistExpandable;
			}
			// Loads do not show the spinner; only an expansion in progress restarts it.
			if (Radio94173_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors for the toolbar theme's color; onToolbarSwatchReady applies
		// the real colors later.
		applyToolbarColors(-1);
	}

	/**
	 * STATUS_DIALOG inflates a new trackInfoView for each creation, and its OK button and cancel
	 * both clear showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an indeterminate spinner;
	 * cancelling it stops the lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case STATUS_DIALOG:
				trackInfoView = LayoutInflater.from(Radio94173.this)
						.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Radio94173.this)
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
			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// The dialog is removed only when a lookup was running. The next
						// showDialog then builds it again and onPrepareDialog starts a fresh
						// lookup.
						if (trackInfoTask != null) {
							// Cancel the pending info retrieval
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							// Remove the dialog
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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
	 * Keeps or removes the share and refresh items from the current flags. The refresh item is
	 * held only while needRefresh is set, and a deferred spinner request is applied to it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			// Always show the share item as an action.
			MenuItem itemShare = menu.findItem(R.id.share);
			if (itemShare != null) {
				itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemShare != null) {
					itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove share item.
			menu.removeItem(R.id.share);
		}

		// The reference is stored before showRefreshItem runs, so the request expands the item
		// instead of being deferred again.
		if (needRefresh) {
			// Get the refresh menu item if it exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			// Remove the refresh item if it exists.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load ads
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding already happens in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending track info task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle, repeat, share, refresh and stop are handled here. Repeat items need a playlist, and
	 * anything not marked handled goes to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		boolean itemWasSelected = false;
		if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				itemWasSelected = true;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				itemWasSelected = true;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				itemWasSelected = true;
			}
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			itemWasSelected = true;
		}
		else if (id == R.id.share) {
			// The share text comes from the service's now-playing text plus any shareable URI,
			// else from the local current item through listeningText, else from the station name.
			String track = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackText = audioService
						.getNowPlayingText();
				if (trackText != null && trackText.length() > 0 &&
						!trackText.equals(getString(R.string.no_track))) {
					track = getString(R.string.listening_to, trackText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (track.length() > 0) {
						track = track + " ";
					}
					track = track + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();

				track = listeningText(currentItem);
			}
			if (track.length() == 0) {
				// Use humanized share text
				track = getString(R.string.listening_to, StationNames.getName(this, listeningColor));
			}

			String bridgeTitle = track;
			String bridgeUri = bridgeTitle;
			// Create the share intent
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, bridgeUri);

			startActivity(shareIntent);
			itemWasSelected = true;
		}
		else if (id == R.id.refresh) {
			// Save current position
			saveListPosition();

			// Retrieve current contents of remote playlist
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			itemWasSelected = true;
		}
		else if (id == R.id.stop) {
			// Tell audio service to stop playing
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			itemWasSelected = true;
		}
		boolean handled = itemWasSelected
				|| super.onOptionsItemSelected(menuItem);
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so restoreListPosition can return to it
		// even if the activity is destroyed.
		saveListPosition();

		retainedInstance = false;
	}

	/**
	 * GETTING_TRACK_INFO_DIALOG starts the lookup that fits the pending item. Live streams fetch
	 * station info, assets read tags from the packaged file, and everything else reads tags
	 * remotely. STATUS_DIALOG fills its views from the trackInfo fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// For a live stream whose URI equals lastBadHtml no lookup is made, and the
					// dialog shows with empty station info.
					if (item.type.isLiveStream()) {
						if (isNewTrackText(item.uri)) {
							pendingTrackItem = item;
							// Fetch the stream's station info
							StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio94173_ShoutcastInfoListener(this, item));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
						break;
					}
					pendingTrackItem = item;
					// Read the track's tags
					TrackInfoListener tagsListener = new Radio94173_TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
						trackInfoTask = assetTask;
						try {
							String itemUri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + itemUri : itemUri;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and a
							// task is posted that shows the dialog for the item without tags.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio94173_ShowTrackInfoTask(this, item));
							}
						}
						break;
					}
					RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[]{item.uri});
				}
				else if (handler != null) {
					// Removal and a toast are posted, so they run after this prepare call has returned.
					handler.post(new Radio94173_TrackInfoErrorTask(this));
				}
				break;
			}
			case STATUS_DIALOG:
				// Each section (artist, album, year, station stats, description) shows its
				// heading, divider and text together only when its field is nonempty, and hides
				// all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// Set title
					TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleText != null) {
						String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						trackTitleText.setText(trackTitle);
					}

					// Set album and artist and year if available
					View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

					View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
					View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

					View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
					View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

					// Set shoutcast if present
					View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

					// Set description if present
					View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

							// Restore scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because scrolling before the view is laid
								// out has no content to scroll.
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
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	/**
	 * Codes 1 to 3 set the pending item as ringtone, notification or alarm sound when the first
	 * result is a grant. An empty result array means the request was cancelled. The pending values
	 * are cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists are refreshed on return. EXPANDED expands again, SAVED reloads if
	 * the saved copy is over a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			// Reload or expand the playlist depending on its status
			PlaylistStatus status =
					Radio94173_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the playlist again
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Retrieve the saved or remote playlist if older than a day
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
		// Set during a configuration change; onPause sets it back to false.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and status fields under the keys onCreate reads back. The dialog scroll is
	 * read from the live view only while the dialog is showing; otherwise the last stored value is
	 * saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds the audio service once, registers the three local
	 * receivers, and refreshes the now-playing UI. onStop undoes the binding and the receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Set player mode according to current preferences
		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind audio service if not yet bound
		if (!serviceBound && !serviceStartRequested) {
			// Start the player service if not yet started
			serviceStartRequested = true;
			Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up audio service receiver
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

		// Set up set a list item as an Android sound receiver
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Set up playlist manager receiver
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.californiaradio.Radio94173.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds, unregisters the receivers, stops progress polling, and
	 * drops the cached views so they are looked up again on the next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist, but not while it is saving
		if (playlistExpandable) {
			boolean playlistSaving = Radio94173_PlaylistManager.isSavingOrExpanding(this);
			if (!playlistSaving) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect audio service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			// Both flags are reset so the next onStart binds again.
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Unregister the audio service receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set ringtone receiver.
		if (setRingtoneReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver.
		if (playlistManagerReceiver != null) {
			localBroadcastManager
					.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stop the progress updater
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Drop view references
		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		// A swatch of -1 leaves the control background unchanged, while the theme color is still
		// applied to the controls.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Every view looked up by id in this activity comes from this layout.
		setContentView(R.layout.audio_main);
	}

	/** The most recent track title view */
	private TextView trackTitleView;

}
