/*
 * Drives a playlist screen for an audio player: it builds or loads a Playlist, shows it in a
 * RecyclerView and sends play, pause, stop, previous and next as intents to AudioService, which it
 * also binds to so it can read player state directly. Loading, expansion and saving go through
 * Radio94181_PlaylistManager, and the new Playlist comes back through that manager's static holder
 * when a local broadcast arrives. Service broadcasts, plus a Runnable that polls position every
 * second, keep the title, time, seek bar, play/pause buttons and list icons in step. Context-menu
 * items drive track info dialogs, ringtone setting behind permission prompts, sharing and cache
 * actions.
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

public class Radio94181 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether a parent activity can be reached,
	 * passing "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch it gets is not -1.
	 */
	private int swatchColor;	// color behind custom music control panel
	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText so onCreate can put the title
	 * back, and it is compared with the no_track string to decide whether a stop or a stopped
	 * service blanks the title.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. UI actions can arrive
	 * before the bind completes, so the methods check it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * When null, the cache actions in onContextItemSelected start AudioCacheService with an intent
	 * instead of calling it directly.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated for dialog 2 in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset from it.
	 */
	private View trackInfoView;

	int trackInfoScrollY;					// For preserving scroll position on rotation
	String trackInfoTitle;					// For preserving on rotation
	String trackInfoAlbum;					// For preserving on rotation
	String trackInfoArtist;					// For preserving on rotation
	String trackInfoYear;					// For preserving on rotation
	String trackInfoShoutcast;				// For preserving on rotation
	String trackInfoDescription;			// For preserving on rotation

	AudioItem pendingItem;					// AudioItem for which we are currently getting track info
	TrackInfoTask pendingTask;				// Async Task to get track info
	/**
	 * Stream URL checked by isNewBadHtml: a live stream whose uri equals it gets the info dialog
	 * with empty stream data instead of a new query. It is saved and restored under the key
	 * LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion; then the
	 * playlist is loaded, expanded and saved through the manager service instead of being built in
	 * onCreate.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;			// Start playing when service bound
	private boolean retainingInstance;			// Reusing activity across screen rotation

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;			// Refresh action bar item
	/**
	 * Set by showRefreshProgress when the refresh menu item does not exist yet, so
	 * onCreateOptionsMenu can start the progress once it finds the item; it is also saved across
	 * rotation.
	 */
	private boolean progressRunning;			// Start animated progress when ready
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	boolean showingTrackInfo;					// For preserving across rotation

	/**
	 * The activity's own Playlist, null until built or loaded. It can be replaced by the service's
	 * instance in onServiceConnected or by a newly loaded one in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheHolder;
	/**
	 * Looked up lazily by resetPosition and nulled in onStop; positionUpdater and
	 * AudioServiceReceiver update only the time text when it is null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and share text falls
	 * back to the station name picked with it.
	 */
	int appLabelRes = -1;

	/**
	 * Both -1 when no ringtone request is waiting. Together they carry a request across the
	 * explanation dialog, the system permission prompt and the write-settings screen, and the
	 * paths that finish or abandon a request reset both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, so successive messages go through one
	 * Toast object.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColor, which onCreate calls with -1 and onToolbarSwatchReady
	 * calls with the title swatch.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * bindRequested stops onStart from binding a second time while a bind is still in flight;
	 * onStop clears both flags only after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Toggled on each blink tick; it holds the visibility the next tick applies.
	 */
	private boolean titleBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 for none. It is used once, by whichever
	 * of onServiceConnected or refreshPlaylistView first has both a playlist and the service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService; the binder carries a reference to the service, which the
	 * activity then calls directly.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio94181.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio94181.this.serviceBound = true;
			Radio94181.this.updateNowPlayingUi();

			// A paused track from this playlist gets the blinking time display, the same as a
			// Paused broadcast would give.
			if (Radio94181.this.audioService != null && Radio94181.this.isPlayingThisPlaylist()
					&& Radio94181.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				Radio94181.this.startBlinking();
			}

			// Reconciling playlists and auto-play both need the playlist and the service; without
			// either, the auto-play requests stay for refreshPlaylistView.
			if (Radio94181.this.playlist != null && Radio94181.this.audioService != null) {
				Playlist servicePlaylist = Radio94181.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy so the activity stays in sync after rotation or restart
					if (Radio94181.this.playlist.isSameAs(servicePlaylist)) {
						// From here the activity and its adapter share the service's instance, so
						// the service's current index and state show in the list.
						Radio94181.this.playlist = servicePlaylist;
						// 3 is the same player type the intents below send as the PLAYER_TYPE
						// extra.
						Radio94181.this.audioService.playerType = 3;
						Radio94181.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Radio94181.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Service has no playlist - Update so there's something to play
					Radio94181.this.audioService.setPlaylist(Radio94181.this.playlist);
					Radio94181.this.audioService.playerType = 3;
					Radio94181.this.audioService.setAutoStart(false);
				}
				// Recomputed because the service's playlist may have been replaced just above.
				boolean playingThisPlaylist = Radio94181.this.playlist.isSameAs(Radio94181.this.audioService.getPlaylist());
				// Auto-play only takes over an idle service, or one paused on another playlist; a
				// track of this playlist left paused is not restarted. Example: a stopped service
				// gives true, a service paused on this playlist gives false.
				boolean canAutoPlay = Radio94181.this.audioService.isStopped()
						|| (Radio94181.this.audioService.isPaused() && !playingThisPlaylist);
				// A track named by the launch intent wins over plain auto-play, and handling it
				// clears both requests.
				if (Radio94181.this.autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Radio94181.this.playTrack(Radio94181.this.autoPlayTrack);
					}
					// Both requests are cleared even when nothing played, so a later bind or list
					// refresh does not try again.
					Radio94181.this.autoPlayTrack = -1;
					Radio94181.this.autoPlayOnStart = false;
					return;
				}
				if (Radio94181.this.autoPlayOnStart) {
					if (canAutoPlay) {
						// Plain auto-play starts from the first track.
						Radio94181.this.playTrack(0);
					}
					Radio94181.this.autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Radio94181.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio94181.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio94181.this.cacheBound = true;
			// The active file is chosen before the merge call that names the other cache file.
			Radio94181.this.cacheService.setActiveFile("audio_cache.dat");
			Radio94181.this.cacheService.mergeAndDelete("Radio94181_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Radio94181.this.cacheBound = false;
			Radio94181.this.cacheHolder = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time text between visible and invisible. startBlinking and
	 * stopBlinking run it, and stopBlinking also forces the text visible so a stop does not leave
	 * it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Radio94181.this.timeCurrentView != null) {
				// Do the blink - invisible/visible
				Radio94181.this.timeCurrentView.setVisibility(Radio94181.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio94181.this.titleBlinkVisible = !Radio94181.this.titleBlinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
	 * own after a pause or stop. updateNowPlayingUi starts it, and onStop removes it from both
	 * views it can be posted on.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Radio94181.this.audioService != null) {
				if (Radio94181.this.seekBar != null) {
					int seekPosition = Radio94181.this.audioService.getPosition();
					// -1 from getPosition means the service has no position, shown as 0:00.
					if (seekPosition != -1) {
						Radio94181.this.seekBar.setProgress(seekPosition);
						Radio94181.this.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio94181.this.seekBar.setProgress(seekPosition);
						Radio94181.this.setTimeText("0:00");
					}
					// The next tick is posted on the seek bar when there is one, otherwise on the
					// time view in the branch below.
					if (Radio94181.this.audioService.isPlaying()) {
						Radio94181.this.seekBar.postDelayed(Radio94181.this.positionUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated.
					int seekPosition = Radio94181.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio94181.this.setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio94181.this.setTimeText("0:00");
					}
					if (Radio94181.this.audioService.isPlaying()) {
						Radio94181.this.timeCurrentView.postDelayed(Radio94181.this.positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item: the title with any album, artist and year in parentheses, the
	 * uri appended when the item has a shareable uri, or the bare uri when there is no title, all
	 * wrapped in the listening_to string. Example: title "Song", artist "Band", year "1999" and no
	 * album give "Song (Band, 1999)". A null item, or one with neither title nor uri, gives
	 * listening_to with an empty argument.
	 */
	private String formatNowPlaying(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Include extended track info with track name
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				// Parentheses appear only when at least one extra field is non-empty; the fields
				// are joined with ", " in album, artist, year order.
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += audioItem.album;
						if (hasArtist) {
							text += ", " + audioItem.artist;
						}
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasArtist) {
						text += audioItem.artist;
						if (hasYear) {
							text += ", " + audioItem.year;
						}
					} else if (hasYear) {
						text += audioItem.year;
					}
					title = text + ")";
				}
				// A space separates title and uri only when the title is non-empty.
				result = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				// An item without a title falls back to its uri alone.
				result = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Sets a track as ringtone, notification or alarm sound once write-settings access is settled.
	 * requestCode 1, 2 and 3 select TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and the same
	 * value is used as the permission request code, so onRequestPermissionsResult can resume with
	 * the same type. The request is stored first so the asynchronous paths can pick it up again.
	 */
	private void handleRingtoneRequest(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		// The storage permission is checked at run time. When it is missing the request is either
		// explained first or asked for directly, and the work continues in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user before requesting the permission again
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Only the positive button keeps the stored request alive, for the
							// permission result to use.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE: {
									Radio94181.this.pendingRequestCode = -1;
									Radio94181.this.pendingItemIndex = -1;
									return;
								}
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code goes to the system, so the result callback
									// sees the same 1, 2 or 3 that was passed in.
									ActivityCompat.requestPermissions(Radio94181.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio94181.this.pendingRequestCode);
									return;
								default: {
									Radio94181.this.pendingRequestCode = -1;
									Radio94181.this.pendingItemIndex = -1;
									return;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Radio94181.this.pendingRequestCode = -1;
							Radio94181.this.pendingItemIndex = -1;
						}
					});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission has already been granted
		switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			// Any other code does nothing, but the stored request is still cleared below.
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing maxAge as the
	 * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the outcome and falls back to
	 * expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.galravik.californiaradio.Radio94181.PlaylistManager.action.LOAD",
			null, this, Radio94181_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
			"Radio94181_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Last step of a track info lookup: the pending lookup is cleared at once, then the progress
	 * dialog 3 is swapped for the info dialog 2. Posting to the handler runs the dialog work on
	 * the thread that created the activity, so callers need not be on it.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio94181.this.removeDialog(3);
					Radio94181.this.fillTrackInfo(audioItem, shoutcastInfo);
					// New info starts at the top instead of at an old scroll offset.
					Radio94181.this.trackInfoScrollY = 0;
					// Set before showDialog because onPrepareDialog only fills the view while this
					// flag is on.
					Radio94181.this.showingTrackInfo = true;
					Radio94181.this.showDialog(2);
					Radio94181.this.isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Called by the track info helpers after dialog 3 is removed. The lookup is over, so the
	 * finished request is no longer pending and onSaveInstanceState does not save it.
	 */
	void clearTrackInfoLookup() {
		this.pendingTask = null;
		this.pendingItem = null;
	}

	/**
	 * Called by the track info helpers once the fields are set, so the new info starts at the top
	 * of dialog 2 instead of at the previous scroll offset.
	 */
	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, which may be separate
	 * objects, and stores its name under PLAYLIST_MODE so getShuffleMode and later playlist builds
	 * pick it up. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the value is stored before the method returns.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
	 * name is stored under REPEAT_MODE.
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
	 * Copies lookup results into the trackInfo fields that onPrepareDialog shows and
	 * onSaveInstanceState keeps. Artist, album and year are blanked on every call, so their rows
	 * stay hidden after this path.
	 */
	private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// The comparison with ShoutcastInfo.empty() is by reference, so only that exact object, or
		// null, counts as no stream data.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item title "Station" and song title "Tune" give "Station", two line
			// separators, then "Tune"; an empty song title leaves the item title as it is.
			this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
				? audioItem.title + newline + newline + shoutcastInfo.getSongTitle() : audioItem.title;
			// A non-zero status selects the online status text. Listener counts and bitrate are
			// shown one per line.
			shoutcastText = getString(shoutcastInfo.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			this.trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * One click listener serves both buttons, so callers tell OK from Cancel by the which value;
	 * dismissing with back or a touch outside goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is made visible. Pause shows only when playing is true and the
	 * service is on this playlist, so playback of another playlist still shows play here.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean usePause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(usePause ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(usePause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache service or for a null or empty name; otherwise it checks whether
	 * the path the service gives for that name exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return this.cacheService != null && fileName != null && fileName.length() > 0
			&& new File(this.cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the url differs from lastBadHtml; a null url gives false. onPrepareDialog queries
	 * a live stream only when this is true.
	 */
	private boolean isNewBadHtml(String requestUrl) {
		return requestUrl != null && !requestUrl.equals(this.lastBadHtml);
	}

	/**
	 * Used instead of handleRingtoneRequest when the app may not write system settings. It stores
	 * the request, explains why, and on OK opens the system write-settings screen for this package
	 * with request code 50, where onActivityResult picks the stored request up again.
	 */
	private void requestWriteSettingsThen(int requestCode, int itemIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE: {
							Radio94181.this.pendingRequestCode = -1;
							Radio94181.this.pendingItemIndex = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galravik.californiaradio"));
							Radio94181.this.startActivityForResult(intent, 50);
							return;
						}
						default: {
							Radio94181.this.pendingRequestCode = -1;
							Radio94181.this.pendingItemIndex = -1;
							return;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Radio94181.this.pendingRequestCode = -1;
					Radio94181.this.pendingItemIndex = -1;
				}
			});
	}

	// Link the service to the newly loaded playlist and carry over its current position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing until both the service and a new playlist exist.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist does not match the activity's old one but is the same
				// list as the new one, the service's position is carried into the new playlist; if
				// it is a different list altogether, the method returns and leaves the service
				// alone. When it matches the old playlist, only the player state is copied.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is used only while it still points at the item the
					// service is playing; otherwise the new list is searched for that item, then
					// for its uri.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							playlistIndex = newPlaylist.indexOf(currentItem);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new playlist takes the service's player state before it is handed to the
				// service.
				newPlaylist.playerState = this.audioService.getPlayerState();
			}
			// Reached when the service had no playlist or when the lists agree: the new playlist
			// becomes the service's.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means take the foreground color from the primary color of the toolbar_theme attribute;
	 * any other value is used as given. The color and a theme accent derived from it are stored,
	 * and the play, pause and stop icons and the title and time text are tinted with the color.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			// Use the toolbar theme to match the foreground color
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			// With no toolbar theme the previous toolbarColor is kept.
			if (themeId != 0) {
				this.toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		this.toolbarAccentColor = this.toolbarColor;
		int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.toolbarColor);
		}

		// Play button
		ImageView img = (ImageView) findViewById(R.id.play);
		if (img != null) {
			// SRC_IN replaces the icon's color while keeping its shape.
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		// Track time text
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}

		// Stop button
		img = (ImageView) findViewById(R.id.stop);
		if (img != null) {
			img.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks the request, then hands the item, the playlist folder and the type to
	 * SetRingtoneService. A refusal shows a long toast for one of five cases: no mounted external
	 * storage, no playlist, no item at the index, a live stream, or a ringtone on a device without
	 * telephony.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem;
				if (this.playlist.isValidIndex(itemIndex)) {
					audioItem = this.playlist.getItem(itemIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed without it.
					if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Looks the view up once and keeps it; nothing happens if the layout has no such view.
	 */
	private void setTimeText(String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}

	/**
	 * Marks the index current, pushes the activity's playlist into the service and sends the play
	 * action with TRACK_INDEX. If the service is not bound yet it also binds with the same intent
	 * and the connection callback updates the UI; otherwise the UI updates here.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at the index and the service exists.
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateNowPlayingUi reread the service's
			// now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved across
	 * rotation.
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
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * callers pass only the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = -1;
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays and save the
	 * result to the JSON file. A Playlist with source, shuffle, repeat and owner already set is
	 * put in the manager's static holder before the intent is sent. PLAYLIST_EXPANDED, or an ERROR
	 * with ERROR_EXPANDING, hides the refresh progress that starts at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galravik.californiaradio.Radio94181.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio94181_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio94181/radio_playlist_462573_504518_94181";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		Radio94181_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio94181_track_files);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio94181_track_titles);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio94181_track_descriptions);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio94181_track_types);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
			"Radio94181_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * back to the saved list position and applies the same one-time auto-play rule as
	 * onServiceConnected.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				this.playlist, R.layout.audio_list_row_radio94181));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		restoreListPosition();

		// Check for automatic play options
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				// Without a pending auto-play request there is nothing more to do.
				if (!this.autoPlayOnStart) {
					return;
				}
				boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			// Reached only when both the playlist and the service exist; otherwise the requests
			// stay for onServiceConnected.
			this.autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preferences file that holds the shuffle and repeat modes; mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences getPrefs() {
		final String ACTIVITY_PREFS = "com.galravik.californiaradio.AudioActivity";
		return getSharedPreferences(ACTIVITY_PREFS, 0);
	}

	/**
	 * Precedence: the saved PLAYLIST_MODE, then the activity playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", null);
			if (mode != null) {
				result = Playlist.ShuffleMode.valueOf(mode);
			}
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Reads listIndex from this activity's own preferences, defaulting to 0, the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's player
	 * state and current track. It is called from onPause and before a refresh, and does nothing
	 * without a layout manager.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (this.blinkTimer != null && this.timeCurrentView != null) {
			this.blinkTimer.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False without a service or a playlist; otherwise isSameAs against the service's playlist.
	 * The receivers and UI updates use it to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no run-time write-settings grant, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Zeroes the bar and shows 0:00; the Stopped state uses it.
	 */
	private void resetPosition() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as capable; only a PHONE_TYPE_NONE report rules telephony
	 * out.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager phoneService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Storage mounted read-only does not count as mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item does not exist yet, the request is kept in progressRunning and
	 * onCreateOptionsMenu calls back here once it has the item; otherwise the action view expands
	 * at once and progressRunning ends up false.
	 */
	private void showRefreshProgress() {
		this.progressRunning = this.refreshMenuItem == null;
		if (!this.progressRunning) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressRunning = false;
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Refreshes the title, elapsed time, position polling and play/pause buttons, but only while
	 * the service is on this playlist. The title is set only when no title view is cached, which
	 * playTrack and onStop arrange by clearing it.
	 */
	void updateNowPlayingUi() {
		if (this.audioService != null && isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int seekPosition = this.audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					// Removing first keeps a single polling loop even when this runs repeatedly.
					this.timeCurrentView.removeCallbacks(this.positionUpdater);
					this.timeCurrentView.postDelayed(this.positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			// Update play button state.
			updatePlayPauseVisibility(this.audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static holder, then asks it to save to
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galravik.californiaradio.Radio94181.PlaylistManager.action.SAVE",
			null, this, Radio94181_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME",
			"Radio94181_playlist.json");
		Radio94181_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position plays that row.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the row position, and onContextItemSelected
	 * decodes both. Track info (6) needs an item at the row, ringtone (1) also needs telephony,
	 * and groups 1 to 4 each depend on their enable flag.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
		if (this.playlist != null && this.playlist.isValidIndex(adapterPosition)) {
			AudioItem audioItem = this.playlist.getItem(adapterPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94181_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returned from the write-settings screen
		if (requestCode == 50) {
			// If the grant now exists the stored request resumes; if not, it is dropped.
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
					handleRingtoneRequest(this.pendingRequestCode, this.pendingItemIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the status indicators by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			// Play button
			if (this.audioService != null) {
				// Play pushes the activity's playlist into the service first, so this screen's
				// list is what plays; it starts at the playlist's current index, or 0 with no
				// playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX",
					this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause button
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// Stop button
			if (this.audioService != null) {
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous button
			if (isPlayingThisPlaylist()) {
				// While the service is on this list the service steps back; otherwise only the
				// list's current index moves, with no playback, and the list redraws.
				startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				// Not playing this playlist - set current track
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next button
			if (isPlayingThisPlaylist()) {
				// Same split as previous: the service advances, or only the list's current index
				// moves with reason MANUAL.
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else if (this.playlist != null) {
				// Not playing this playlist - set current track
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Status indicator - Shuffle button
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Toggle: SEQUENTIAL goes to SHUFFLE, and any other mode goes back to SEQUENTIAL.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Status indicator - Repeat button
			Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
				? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// MenuItem groupId is the menu action, itemId is the adapter position of the AudioItem
		final int adapterPosition = item.getItemId();
		// An item id of -1 is not a playlist row and is left to the superclass.
		if (adapterPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the item and shows progress dialog 3; onPrepareDialog then starts the
		// lookup for pendingItem.
		if (groupId == 6) {
			// Track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(adapterPosition);
				if (audioItem != null) {
					this.pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (this.ringtoneEnabled) {
					// Write-settings access is checked first; without it the request waits in
					// requestWriteSettingsThen and resumes in onActivityResult.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, adapterPosition);
					} else {
						requestWriteSettingsThen(1, adapterPosition);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, adapterPosition);
					} else {
						requestWriteSettingsThen(2, adapterPosition);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, adapterPosition);
					} else {
						requestWriteSettingsThen(3, adapterPosition);
					}
				}
				break;
			case 4:
				if (this.shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(adapterPosition);
						if (audioItem != null) {
							// The shared text comes from formatNowPlaying for the selected row.
							String message = formatNowPlaying(audioItem);
							if (message.length() == 0) {
								// Fallback text names the station picked by appLabelRes.
								message = getString(R.string.listening_to, StationNames.getName(this, this.appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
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
			case 11:
				// Play when downloaded
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(adapterPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Distinct request codes give distinct PendingIntents even for equal
						// intents, so this play intent does not replace another one.
						int downloadCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = audioItem.title;
						// The play intent carries what is needed to start playback later: the row
						// index, player type, playlist id, the manager prefix and a PendingIntent
						// that reloads the playlist JSON.
						Intent intent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", adapterPosition);
						intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio94181_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.galravik.californiaradio.extra.TITLE", title);
						}
						Intent loadIntent = Radio94181_PlaylistManager.createLoadIntent(this, "Radio94181_playlist.json");
						intent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, downloadCode, intent, 0);
						// With a bound cache service the download is requested directly; otherwise
						// an intent starts AudioCacheService with AUTOPLAY and the play
						// PendingIntent.
						if (pendingIntent != null) {
							if (this.cacheService != null) {
								this.cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pendingIntent);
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
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(adapterPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download without playing, with the same choice between a direct call and
						// an intent.
						if (this.cacheService == null) {
							Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							this.cacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (this.playlist != null && this.cacheService != null) {
					// Cancelling needs the bound cache service; there is no intent fallback.
					AudioItem audioItem = this.playlist.getItem(adapterPosition);
					if (audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(adapterPosition);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
					// Pause and stop act only on the row the service is currently playing from
					// this list.
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				// Stop
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
					this.audioService.playerType = 3;
					this.audioService.setAutoStart(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 18:
				// Reset progress
				if (this.audioService != null && this.playlist != null) {
					// For the service's current row playback is reset too; for any other row only
					// the saved progress clears, and only with a cache service. The list redraws
					// only if something changed.
					boolean changed = false;
					if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(adapterPosition)) {
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						this.audioService.resetPlayback();
						if (this.cacheService != null) {
							this.cacheService.setItemProgress(this.playlist.getItemKey(adapterPosition), 0);
						}
						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setItemProgress(this.playlist.getItemKey(adapterPosition), 0);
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
				// Delete downloaded file
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (this.cacheService == null) {
							Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							this.cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			// Unknown groups go to the superclass; each handled group returns true, even when its
			// checks let nothing happen.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds the UI and restores saved track-info and refresh state, then either asks the manager
	 * to load an expandable playlist or builds a fixed one from resources and shows it at once.
	 * Binding to the service waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio94181_activity_title);

		// Create custom music controls
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, which is -1, the inflated view keeps the id set in radio_controls.
			musicControls.setInflatedId(-1);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// play
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		// pause
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// stop
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// List
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appLabelRes == -1) {
			this.appLabelRes = StationNames.getDefaultIndex(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// restoringTrackInfo ends up true when the info dialog was open or a lookup was
			// pending; that choice changes the load's max age below.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			// Same keys as written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean fromNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launch intent names no track.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}

		// Only play immediately on first session creation, not rotation.
		this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When a load or expansion is already running, this instance waits for its broadcast
		// instead of starting another, and shows the refresh progress only for an expansion.
		if (!Radio94181_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94181_track_types, R.array.Radio94181_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 milliseconds is 24 hours; with the info dialog open or a lookup
				// pending, 0 is passed instead.
				startPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed playlist is built synchronously from the resource arrays, with the saved
				// shuffle mode and repeat OFF.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio94181/radio_playlist_462573_504518_94181";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio94181_track_files,
					R.array.Radio94181_track_titles, R.array.Radio94181_track_descriptions,
					R.array.Radio94181_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// Another request is already loading or expanding the playlist
			if (savedInstanceState == null) {
				// Only on a fresh start, since a restored instance already read these flags from
				// the bundle.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio94181_track_types,
					R.array.Radio94181_track_files);
			}
			if (Radio94181_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save starting display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Set UI colors
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
	 * lookup; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog and onSaveInstanceState reach into it.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Radio94181.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Radio94181.this.showingTrackInfo = false;
					}
				}).create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running lookup and removes dialog 3, so
				// the next showDialog(3) builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio94181.this.pendingTask != null) {
							Radio94181.this.pendingTask.cancel(true);
							Radio94181.this.pendingTask = null;
							Radio94181.this.pendingItem = null;
							Radio94181.this.removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Share becomes an always-shown action with its icon when showShareAction is set; refresh is
	 * kept only when needRefreshAction is set, and progress requested earlier is started now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share menu item
		if (this.showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh menu item
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressRunning) {
				showRefreshProgress();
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

	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the lookup's thread if it is running.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// This item always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the rebuild so refreshPlaylistView can scroll
				// back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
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
			// Share text uses the service's now-playing text and the shareable uri of its current
			// item when it has a track, else the playlist's current item, else the station name.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = formatNowPlaying(this.playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, this.appLabelRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items return false, so the superclass also sees them.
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
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the list position if the activity is not resumed again.
		saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For 2 it fills the rows from the trackInfo fields
	 * and hides heading, divider and text of any empty one; for 3 it starts the lookup that fits
	 * the pending item: a stream query, an asset read or a remote read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set and the view exists.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView textView;
				View heading;
				View line;

				// Title
				textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
						? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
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

				// Album
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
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

				// Year
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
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

				// SHOUTcast
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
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

				// Description
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				// Scroll restoring happens only in this branch, so the saved offset applies only
				// when there is a description.
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position once the dialog is laid out
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio94181.this.trackInfoScrollY);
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
		} else if (id == 3) {
			// The item is pendingItem, set before showDialog(3) or restored from the bundle;
			// without one an error task is posted instead.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Streaming: query the stream unless it recently failed
					if (isNewBadHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio94181_ShoutcastInfoListener(this, item));
						this.pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					// A stream equal to lastBadHtml gets the info dialog with empty stream data.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoListener trackInfoListener = new Radio94181_TrackInfoLoadedListener(this, item);
				// Assets are opened under the playlist folder when one is set; if opening fails,
				// the lookup is cleared and the info dialog is shown through a posted task.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
					this.pendingTask = assetInfoTask;
					try {
						String assetName = item.uri;
						String dataFolder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = dataFolder != null && !"".equals(dataFolder) ? dataFolder + "/" + assetName : assetName;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						this.pendingTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio94181_ShowTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Any other item is read from its uri by RemoteInfoTask.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
				this.pendingTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{item.uri});
				return;
			}
			if (this.handler != null) {
				this.handler.post(new Radio94181_TrackInfoErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones handleRingtoneRequest uses: a grant resumes with the stored index,
	 * a denial drops it. The stored request is reset in every case, including codes passed to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only for an expandable playlist: an EXPANDED status expands again, a SAVED status
		// reloads with the 24-hour max age, and other statuses do nothing.
		if (this.playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Radio94181_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the pending lookup item, the bad stream url, the track info
	 * fields and scroll offset, the refresh flags and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is written only while the info dialog shows; otherwise onCreate reads
		// the default 0.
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
		outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the service and registers the three local receivers, each at most once; onStop
	 * undoes all of it, so each start pairs with a stop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// The bind intent uses the START action with player type 3.
			Intent intent = new Intent("com.galravik.californiaradio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.galravik.californiaradio.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, stateFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
			}
		}

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// Refreshes from the service if audioService is already set from an earlier bind.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy saving or expanding, then unbinds,
	 * unregisters the receivers, stops position polling and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio94181_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.removeCallbacks(this.positionUpdater);
		}
		if (this.seekBar != null) {
			this.seekBar.removeCallbacks(this.positionUpdater);
		}
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses the progress and clears progressRunning, so it is not started again unless a
		// new refresh asks for it.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarTitleSwatch) {
		// -1 as the background swatch leaves the panel color alone; the title swatch always goes
		// to applyToolbarColor, where -1 means use the theme color.
		if (toolbarSwatch != -1) {
			this.swatchColor = toolbarSwatch;

			// Repaint music controls surface
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyToolbarColor(toolbarTitleSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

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
	 * Handles manager broadcasts. Loaded and expanded both adopt the playlist from the manager's
	 * static holder with repeat OFF and the current shuffle mode, sync it with the service and
	 * redraw; only loaded saves it again and updates the now-playing UI, and only expanded hides
	 * the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service is re-pointed only when it exists and either has no playlist or
				// already holds this screen's old playlist; the decision is made before the
				// activity's playlist is replaced.
				boolean updateService = true;
				if (Radio94181.this.audioService == null
						|| Radio94181.this.audioService.getPlaylist() != null
						&& !Radio94181.this.audioService.getPlaylist().isSameAs(Radio94181.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = Radio94181.this.getShuffleMode();
				// Nothing changes if the holder is empty.
				Playlist newPlaylist = Radio94181_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94181.this.playlist = newPlaylist;
					Radio94181.this.playlist.repeatMode = currentRepeatMode;
					Radio94181.this.playlist.shuffleMode = currentShuffleMode;
					Radio94181.this.syncServicePlaylist(Radio94181.this.playlist);
					Radio94181.this.refreshPlaylistView();
					Radio94181.this.savePlaylist();
					if (updateService) {
						Radio94181.this.audioService.setPlaylist(Radio94181.this.playlist);
						Radio94181.this.audioService.playerType = 3;
					}
					Radio94181.this.updateNowPlayingUi();
					if (Radio94181.this.audioService != null && Radio94181.this.isPlayingThisPlaylist()
							&& Radio94181.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						Radio94181.this.startBlinking();
					}
				}
				return;
			}
			if ("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion.
				Radio94181.this.expandPlaylist();
				return;
			}
			if ("com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Radio94181.this.audioService == null
						|| Radio94181.this.audioService.getPlaylist() != null
						&& !Radio94181.this.audioService.getPlaylist().isSameAs(Radio94181.this.playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = Radio94181.this.getShuffleMode();
				Playlist newPlaylist = Radio94181_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Radio94181.this.playlist = newPlaylist;
					Radio94181.this.playlist.repeatMode = currentRepeatMode;
					Radio94181.this.playlist.shuffleMode = currentShuffleMode;
					Radio94181.this.syncServicePlaylist(Radio94181.this.playlist);
					Radio94181.this.refreshPlaylistView();
					if (updateService) {
						Radio94181.this.audioService.setPlaylist(Radio94181.this.playlist);
						Radio94181.this.audioService.playerType = 3;
					}
				}
				Radio94181.this.hideRefreshProgress();
				return;
			}
			// PLAYLIST_SAVED needs nothing; an ERROR whose status is ERROR_EXPANDING hides the
			// refresh progress, and a status that is not a PlaylistStatus name makes valueOf
			// throw.
			if (!"com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.galravik.californiaradio.Radio94181.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							Radio94181.this.hideRefreshProgress();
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
	 * Turns service broadcasts into UI changes, but only while the service is on this screen's
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Radio94181.this.isPlayingThisPlaylist()) {
				// Another playlist is playing
				return;
			}

			if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
				intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant, or valueOf throws.
				switch (AudioService.PlayerState.valueOf(playerStateString)) {
					// Preparing shows the pause button early and zeroes the position while the
					// track loads.
					case Preparing:
						if (Radio94181.this.audioService != null) {
							Radio94181.this.setTrackTitle(Radio94181.this.audioService.getNowPlayingText());
						}
						Radio94181.this.updatePlayPauseVisibility(true);
						Radio94181.this.stopBlinking();
						if (Radio94181.this.seekBar != null) {
							Radio94181.this.seekBar.setProgress(0);
						}
						Radio94181.this.setTimeText("0:00");
						break;
					// On stop the title is blanked unless it already shows the no_track text.
					case Stopped:
						Radio94181.this.resetPosition();
						Radio94181.this.updatePlayPauseVisibility(false);
						Radio94181.this.stopBlinking();
						if (Radio94181.this.statusText != null
								&& !Radio94181.this.statusText.equals(Radio94181.this.getString(R.string.no_track))) {
							Radio94181.this.setTrackTitle("");
						}
						break;
					case Playing:
						Radio94181.this.updateNowPlayingUi();
						Radio94181.this.updatePlayPauseVisibility(true);
						Radio94181.this.stopBlinking();
						break;
					// Paused keeps the position shown but blinks the time.
					case Paused:
						Radio94181.this.updatePlayPauseVisibility(false);
						Radio94181.this.startBlinking();
						break;
					default:
						break;
				}

				// Set list item icons when state changes
				RecyclerView.Adapter adapter = Radio94181.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position comes from the broadcast extra, 0 when missing.
			if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio94181.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					Radio94181.this.seekBar.setProgress(seekPosition);
					Radio94181.this.setTimeText(TimeFormatter.format(seekPosition));
					return;
				}
				int seekPosition = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
				Radio94181.this.setTimeText(TimeFormatter.format(seekPosition));
				return;
			}
			if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and the title is not no_track, matching the Stopped case.
				if (text != null && text.length() != 0) {
					if (Radio94181.this.audioService != null
							&& Radio94181.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& Radio94181.this.statusText != null
							&& !Radio94181.this.statusText.equals(Radio94181.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Radio94181.this.getString(R.string.no_track);
				}
				Radio94181.this.setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED causes no change here; ERROR puts its message in the title.
			if (!"com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
				if (message != null) {
					Radio94181.this.setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of each playlist item in line with the files on disk and the player
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		/**
		 * Owner activity, whose fields are read on the background thread; it must be set before
		 * the task runs.
		 */
		Radio94181 activity;

		/**
		 * Returns true when any cache entry was changed, so onPostExecute redraws. With the player
		 * service it also corrects playing, streaming and paused marks and starts queued
		 * downloads; without it only the downloaded-file reconciliation runs.
		 */
		@Override
		protected Boolean doInBackground(Object... params) {
			Playlist playlist = this.activity.playlist;
			boolean result = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean keepCachedFiles = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another list is playing, the current item is AudioItem.empty(), and the
					// marks below also require playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = this.activity.playlist.size();
					// isCancelled is checked on each row, so a cancel ends the loop between rows.
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							boolean isCurrentFile = audioItem.isSameAs(currentItem);
							if (this.activity.cacheService.isAvailable(key)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(key);
								// A flagged entry stays flagged only while caching is enabled and
								// its file exists.
								if (cacheItem.flagged) {
									if (!(keepCachedFiles && this.activity.isCachedFilePresent(cacheItem.fileName))) {
										this.activity.cacheService.setItemFlag(key, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unflagged downloaded entry is flagged when caching is on
									// and its file exists, or reset to NONE otherwise; both count
									// as a change.
									if (keepCachedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(key, true);
									} else {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when auto-download is on;
								// starting a download does not set result by itself.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrentFile)) {
									// A playing or streaming mark on any row other than the one
									// the service plays from this list is reset to STOPPED.
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The row the service plays is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (playingThisPlaylist && isCurrentFile) {
								// Mark the current item as playing, streaming or paused
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player service only flags and downloaded entries are reconciled;
					// rows with nothing to change are skipped without touching result.
					int itemCount = this.activity.playlist.size();
					for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (this.activity.cacheService.isAvailable(key)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(key);
								if (cacheItem.flagged) {
									if (keepCachedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setItemFlag(key, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCachedFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
										this.activity.cacheService.setItemFlag(key, true);
									} else {
										this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService cacheService = this.activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Redraws only when something changed and the task was not cancelled.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				// Cache state changed
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
