/*
 * Runs a radio screen that lists one station's tracks, drives playback through a bound
 * AudioService, and mirrors the player in a play/pause bar, a time label and the list rows. The
 * playlist is either built directly from resource arrays in onCreate or, when it is expandable,
 * produced by the playlist manager service, whose local broadcasts PlaylistManagerReceiver
 * handles; player broadcasts go to AudioServiceReceiver. onStart binds the service and registers
 * the receivers, and onStop saves the playlist, unbinds and unregisters, so audioService, playlist
 * and the cached views are only dependable between those two calls. Long-press menus on rows go
 * through onContextItemSelected to set sounds behind a two-step permission flow, to share, to
 * download, and to show a track info dialog that onCreateDialog builds and onPrepareDialog fills.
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
 * Also acts as the click listener for the playback buttons and as PlaylistAdapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this for all three callbacks.
 */
public class Radio94172 extends AndromoActivity
		implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached for the "material" feature.
	 */
	private static AndromoActivity.ParentChecker featureChecker = new AndromoActivity.ParentChecker();

	private AudioCacheService cacheService;

	/**
	 * On connect it keeps the cache service, marks it bound, selects the shared active cache file
	 * and folds this screen's own cache file into it. On disconnect only the bound flag and loader
	 * are cleared, so cacheService keeps its last reference.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setActiveFile("audio_cache.dat");
			// Merge the activity's own cache file into the active one
			cacheService.mergeAndDelete("Radio94172_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			loader = null;
		}
	};

	/**
	 * True between the cache connection's connect and disconnect callbacks.
	 */
	private boolean cacheServiceBound;

	/**
	 * Background cache pass; onStop cancels it and drops the reference so a stale task cannot
	 * redraw the list later.
	 */
	private CacheSyncTask cacheSyncTask;

	private AudioCacheApi loader;

	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Every receiver in this screen is registered and unregistered through this local manager, so
	 * only in-app broadcasts reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * -1 means the theme color has not been resolved yet; onCreate fills it from StationNames only
	 * while it is still -1.
	 */
	int themeColor = -1;

	/**
	 * Set when state is handed over for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;
	/**
	 * Sound request type (1 ringtone, 2 notification, 3 alarm) and the list row kept while a
	 * permission prompt is open. -1 in either means nothing is pending, and onActivityResult
	 * resumes only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * needRefreshAction keeps the refresh entry in the options menu. progressWhenReady records a
	 * progress request made before the menu existed so onCreateOptionsMenu can replay it.
	 */
	private boolean needRefreshAction;
	private boolean progressWhenReady;
	/**
	 * Null until the menu is built, and null whenever the refresh entry was removed from it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Read again from preferences in every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * The list this screen shows; it may become the very object the service holds after the
	 * service connects.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * One toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Background color given to the controls bar by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Both start as white with alpha 0xDF and are replaced by applyThemeColor.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int controlTintColor = 0xDFFFFFFF;

	/**
	 * Set in onCreate on a fresh start that did not come from the notification, and cleared after
	 * the first chance to auto-play whether or not anything played.
	 */
	private boolean autoPlayFirstTrack;
	private boolean playlistExpandable;
	/**
	 * audioServiceBound is true between onServiceConnected and onStop or a disconnect.
	 * audioServiceBindRequested keeps onStart from binding a second time while a bind is pending,
	 * and onStop resets it.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;

	/**
	 * Flags that decide which entries the row menu shows and which menu actions run; only sharing
	 * starts enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * The visibility the next blink tick applies to the time label; it starts false, so the first
	 * tick hides the label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted work runs on the thread the activity was built on.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display as read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Row to play on launch, read from the AutoPlayTrack extra; -1 means none, and it is reset to
	 * -1 once consumed so it fires at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills these two dialogs.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Maximum age of the saved playlist: one day.
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Play, pause and stop are sent to the service with startService and its own action strings.
	 * Previous and next go to the service only while it plays this playlist; otherwise they move
	 * this playlist's cursor and redraw the list so the highlighted row follows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Handing over the playlist first makes the service play this list; the track
				// index extra is 0 when no playlist is loaded.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// With no playlist loaded the user gets an error toast instead of a silent no-op.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Anything other than SEQUENTIAL counts as shuffle on, so a tap switches it off; the
			// choice is saved and toasted by setPlaylistMode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist, or a
			// playlist with no repeat mode, it starts from the default OFF, so the first tap
			// selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault()) {
				case OFF: {
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * A negative index is ignored; any other row starts playback through playTrackAt.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "radio_event": the fixed word lowercased with the suffix appended.
	 */
	private static String getEventName() {
		String eventName = ("Radio").toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Builds the long-press menu for one row. Each entry carries the row index as its item id and
	 * its action as its group id, which onContextItemSelected reads back. Nothing is added for a
	 * missing playlist or an index outside it.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		// Track info is offered only when the row holds an item; without one the header falls back
		// to a generic title and only the permitted sound and share entries follow.
		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(GROUP_TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a device that reports phone service.
		if (ringtoneAllowed && hasPhoneService()) {
			menu.add(GROUP_SET_RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(GROUP_SET_NOTIFICATION_SOUND_MENU, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(GROUP_SET_ALARM_SOUND_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(GROUP_SHARE_MENU, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Second step of setting a sound, after the system settings grant. The request is recorded
	 * first so the permission callbacks can resume it. With storage permission already granted the
	 * sound is set at once and the request cleared; otherwise a rationale dialog or the system
	 * prompt appears, using the type as request code so onRequestPermissionsResult can tell the
	 * three sound kinds apart.
	 */
	private void setSoundWithPermission(int type, int itemId) {
		pendingRequestCode = type;
		pendingItemId = itemId;

		// Without the storage permission, wait for the user's answer in
		// onRequestPermissionsResult() before doing anything else.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses the stored code rather than type because this
										// listener runs later, after the dialog is answered.
										ActivityCompat.requestPermissions(
												Radio94172.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// Cancel all actions.
										pendingRequestCode = -1;
										pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancel all actions.
								pendingRequestCode = -1;
								pendingItemId = -1;
							}
						}
				);
			}
			else {
				// No rationale needed: the system prompt is shown directly with the sound type as
				// its request code.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type
				);
			}

		}
		else {
			// Types other than 1, 2 and 3 set nothing but still clear the pending request below.
			switch (type) {
				case 1: {
					setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			// We have finished handling the pending request.
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and a ringtone target has phone service; the first
	 * failed check shows a toast and stops. When all pass, the item, the playlist folder and the
	 * sound type go to SetRingtoneService.
	 */
	private void setAsSound(int itemId, int type) {
		if (isStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG
						).show();
						return;
					}
					// Let the user know if they are attempting to set
					// the ringtone on a non-phone device.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
						return;
					}
					// Hand off the item to SetRingtoneService, which sets the sound.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG
		).show();
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass only those three.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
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
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return getString(resId);
	}

	/**
	 * The item id is the row index set in onCreateItemContextMenu; -1 marks an item that is not
	 * one of these and goes to the superclass. Every known group returns true even when its guard
	 * skips the action, and unknown groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case GROUP_TRACK_INFO_MENU: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);

					if (item != null) {
						// Stored before showDialog so onPrepareDialog for the progress dialog
						// finds the item and starts the lookup.
						trackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case GROUP_SET_RINGTONE_MENU: {
				if (ringtoneAllowed) {
					// Setting a sound needs the settings grant first (from Android M on). Without
					// it the system settings screen is opened and the request resumes from
					// onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}
			case GROUP_SET_NOTIFICATION_SOUND_MENU: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}
			case GROUP_SET_ALARM_SOUND_MENU: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}
			case GROUP_SHARE_MENU: {
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// describeTrack builds the share text; if it comes back empty the
							// station name is used, looked up with themeColor as its index.
							String listeningTo = describeTrack(item);
							if (listeningTo.length() == 0) {
								String appName = StationNames.getName(this, themeColor);
								listeningTo = getString(R.string.listening_to, appName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Download-then-play: a PLAY intent for the service is wrapped as a pending intent and
			// handed to the cache, which receives it with the download. Live streams and items
			// that cannot be downloaded are skipped without a message.
			case GROUP_DOWNLOAD_AND_PLAY_MENU: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Create a player intent to play this item once it is cached.
						final int PENDING_INTENT_REQUEST = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String itemTitle = item.title;

						Intent playIntent = new Intent(
								"com.galravik.californiaradio.audio.action.PLAY",
								null,
								this,
								AudioService.class
						);
						playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) {
							// Indicate which playlist the AudioService should use when
							// processing this intent.
							playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94172_PlaylistManager.getPrefix());

						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", itemTitle);
						}

						// The load intent points at the same saved playlist file that savePlaylist
						// writes and loadPlaylist reads.
						Intent playlistLoadIntent = Radio94172_PlaylistManager.createLoadIntent(
								this,
								"Radio94172_playlist.json"
						);

						playIntent.putExtra(
								"com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0)
						);

						PendingIntent startPendingIntent = PendingIntent.getService(
								this,
								PENDING_INTENT_REQUEST,
								playIntent,
								0
						);

						// With the cache service connected the download starts directly; otherwise
						// the same request is sent as a DOWNLOAD intent with autoplay on and the
						// pending intent attached.
						if (startPendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadItem(item.uri, false, true, startPendingIntent);
							}
							else {
								Intent intent = new Intent(
										"com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
								intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
								intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", startPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;
			}

			// Plain download: the same direct-or-intent choice as above, with autoplay off and no
			// pending intent.
			case GROUP_DOWNLOAD_MENU: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.galravik.californiaradio.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", item.uri);
							intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							cacheService.startDownload(item.uri);
						}
					}
				}
				break;
			}

			// Cancelling needs the connected cache service; there is no intent fallback here.
			case GROUP_DOWNLOADER_MENU_CANCEL: {
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			case GROUP_PLAYER_MENU_PLAY_STREAM:
			case GROUP_PLAYER_MENU_PLAY_LOCAL: {
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case GROUP_PLAYER_MENU_PAUSE:
			case GROUP_PLAYER_MENU_STOP: {
				// Pause and stop act only when the service holds this playlist and the
				// long-pressed row is its current track, so the same entries on any other row do
				// nothing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent;
					if (groupId == GROUP_PLAYER_MENU_PAUSE) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					}
					else {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					}
					startService(intent);
				}
				break;
			}

			// Resets a row's saved progress to 0. For the service's current track playback is
			// reset as well; the list redraws only when something was actually changed.
			case GROUP_PLAYER_MENU_CLEAR: {
				if (audioService != null && playlist != null) {
					boolean update = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
						}

						update = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemKey(index), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Removes the cached copy directly through the service, or with a DELETE intent when
			// the service is not connected.
			case GROUP_DOWNLOADER_MENU_DELETE: {
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(index);
					if (deleteItem != null) {
						if (cacheService == null) {
							Intent intent = new Intent(
									"com.galravik.californiaradio.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
						else {
							cacheService.deleteItem(deleteItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * Before Android M there is no runtime grant for system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		else {
			return true;
		}
	}

	/**
	 * Treats the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; when no
	 * manager is available the answer is true.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED adopt the manager's current playlist, keep the user's shuffle choice and
	 * the default repeat mode, and refresh the list. NOT_LOADED falls back to rebuilding by
	 * expansion; an ERROR status of ERROR_EXPANDING only hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: the service is pointed at the new list
				// only if it had none or held the one being replaced.
				boolean restoreTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio94172_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistDefaults(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved back at once; the EXPANDED branch does not save,
					// since expandPlaylist already asks the manager to save after expanding.
					savePlaylist();

					if (restoreTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After a load the controls are refreshed, and the time label resumes blinking
					// if the service is paused on this playlist.
					syncWithService();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean restoreTrack = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist expandedPlaylist = Radio94172_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistDefaults(playlist);
					refreshPlaylistView();

					if (restoreTrack) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Progress is hidden whether or not an expanded playlist was available.
				hideRefreshAction();
			}
			else if ("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
				if (extra != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(extra);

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

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this screen's
	 * playlist; broadcasts for any other playlist are dropped before the action is checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action)) {
				String extra = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
				intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(extra);
				switch (state) {
					// Preparing shows the new title and pause button, stops blinking with the
					// label visible, and resets position to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}

					case Playing: {
						syncWithService();

						updatePlayPauseButtons(true);

						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}

					// A paused player is marked by blinking the time label.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					case Stopped: {
						// Looked up again because onStop drops the cached seek bar.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}

						// Only a title other than the no-track label is cleared, so error text
						// left by a failed play disappears while the placeholder stays.
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack)) {
								// Erase any error message that may have been displayed.
								setTrackTitle("");
							}
						}
						break;
					}

					default:
						break;
				}
				// Every state change redraws the list so row icons follow the player.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in milliseconds, 0 when absent; the seek bar takes the raw
				// number and TimeFormatter turns it into the label text.
				if (seekBar != null) {
					int posMillisecs = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(posMillisecs);
					setTimeText(TimeFormatter.format(posMillisecs));
				}
				else {
					int posMillisecs = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(posMillisecs));
				}
			}
			else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no-track label. A real text arriving while
				// the player is stopped is blanked when the current title differs from that label,
				// which clears an earlier error message.
				String extra = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
				String noTrack = getString(R.string.no_track);
				if (extra == null || extra.length() == 0) {
					extra = noTrack;
				}
				else {
					boolean stopped = (audioService != null) && audioService.getPlayerState() == AudioService.PlayerState.Stopped;
					if (stopped && statusText != null && !statusText.equals(noTrack)) {
						// Erase any error message that may have been displayed.
						extra = "";
					}
				}

				setTrackTitle(extra);
			}
			else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action)) {
				String extra = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
				if (extra != null) {
					setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * The playlist is published through the manager's static current-playlist slot before the SAVE
	 * service starts; the intent itself only names the file.
	 */
	private void savePlaylist() {
		// Save the playlist.
		Intent intent = new Intent(
				"com.galravik.californiaradio.Radio94172.PlaylistManager.action.SAVE",
				null,
				Radio94172.this,
				Radio94172_PlaylistManager.class
		);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94172_playlist.json");
		Radio94172_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the playlist cursor, then asks the service to play that row. Nothing is sent when the
	 * adapter has no item at the row or the service is not connected. The cached title view is
	 * dropped so the next sync rewrites the title; if the service is not bound yet it is bound
	 * with the same intent and the connection callback syncs.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", position);

			startService(intent);
			trackTitleView = null;

			if (audioServiceBound) {
				syncWithService();
			}
			else {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the manager service. An
	 * expander configured with path, source and modes is placed in the manager's static slot
	 * first; the intent carries the four array ids and asks the manager to save the result to the
	 * playlist file. Progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent = new Intent(
				"com.galravik.californiaradio.Radio94172.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio94172_PlaylistManager.class
		);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio94172/radio_playlist_462573_504518_94172";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat always starts OFF here, the same value getRepeatModeDefault returns.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio94172_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94172_track_files);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94172_track_titles);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94172_track_descriptions);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94172_track_types);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94172_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Show a progress indicator until the playlist has been expanded.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first call and otherwise swaps its playlist, restores the scroll row
	 * saved by saveListState, then runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Create the adapter that will display the list of playable
			// tracks.
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio94172
			));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		// No need to play anything if no playlist is available
		// and no audio service is available to play it.
		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or is paused on a different
			// playlist. autoPlayTrack is consumed either way so it never fires twice.
			if (autoPlayTrack >= 0) {
				// Example: the service is paused on another station's list, so playing is false
				// and the requested row starts; if it were paused on this list, nothing would
				// play.
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {
					// Tell the service to start playing the specified track.
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirstTrack) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrackAt(0);
				}
			}
			// Cleared in both branches, so a specific track request also cancels first-track
			// auto-play.
			autoPlayFirstTrack = false;
		}
	}


	/**
	 * -1 means no color was given: the toolbar theme's primary color is used when that theme
	 * attribute resolves, otherwise controlColor keeps its current value. The tint becomes the
	 * theme's accent color with controlColor as the fallback. Play, pause, stop, title and time
	 * views are then colored with controlColor.
	 */
	private void applyThemeColor(int color) {
		int activeThemeColor = color;
		if (activeThemeColor == -1) {
			int toolbarResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarResourceId != 0) {
				activeThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarResourceId));
				controlColor = activeThemeColor;
			}
		}
		else {
			controlColor = activeThemeColor;
		}
		controlTintColor = controlColor;
		int toolbarResourceId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarResourceId != 0) {
			controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResourceId), controlColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(controlColor);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(controlColor);
		}

		ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Supplies the audio_main layout to the base activity's layout hook; the controls stub
	 * inflated in onCreate is part of it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Pulls title, position and play state from the service, only while it plays this playlist.
	 * The title is rewritten only when no title view is cached, which playTrackAt and onStop force
	 * by nulling it. A playing service restarts the one-second ticker, removing any earlier post
	 * first so only one chain runs; a position of -1 shows 0:00.
	 */
	void syncWithService() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				String posStr = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
				setTimeText(posStr);

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True only when both exist and isSameAs matches the two playlists; a paused service also
	 * counts, since play state is not checked.
	 */
	boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Asks the manager to load the saved file with the given age limit; the answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.galravik.californiaradio.Radio94172.PlaylistManager.action.LOAD",
				null,
				this,
				Radio94172_PlaylistManager.class
		);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94172_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * statusText is updated even when the view is missing, so it reaches onSaveInstanceState and
	 * the comparisons with the no-track label.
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
	 * The time view is found lazily and cached; onStop keeps this cache but drops the title and
	 * seek bar caches.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each tick flips the time label between visible and invisible. It starts on pause and stops
	 * on prepare, play and stop, where the label is forced visible so a stop never leaves it
	 * hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Refreshes position once and reposts itself every 1000 ms while the service is playing, on
	 * the seek bar if there is one, else on the time label. Once playback ends the next run does
	 * not repost, which ends the chain.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int posMillisecs = audioService.getPosition();
					if (posMillisecs != -1) {
						seekBar.setProgress(posMillisecs);
						setTimeText(TimeFormatter.format(posMillisecs));
					}
					else {
						seekBar.setProgress(posMillisecs);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int posMillisecs = audioService.getPosition();
					if (posMillisecs != -1) {
						setTimeText(TimeFormatter.format(posMillisecs));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect it keeps the service, syncs the views, resumes blinking if paused on this
	 * playlist, then reconciles playlists and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			audioServiceBound = true;
			syncWithService();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no playlist or an empty one, hand it ours.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// An empty or missing service playlist gets this one, without auto-starting.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					// The service already holds this playlist; use its copy,
					// which carries the current playback status.
					playlist = servicePlaylist;
					// Our playlist is replaced by the service's copy, so both now share one object
					// and its playback state.
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Pending auto-play runs here as well as in refreshPlaylistView, whichever sees
				// both playlist and service first, with the same guard; both flags are reset so it
				// runs only once.
				if (autoPlayTrack >= 0) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						// Tell the service to start playing the specified track.
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrackAt(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
			audioServiceBound = false;
		}
	};

	/**
	 * Pins share as an always-shown action with its icon or removes it, keeps refresh only when
	 * needRefreshAction is set, and replays progress requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	/**
	 * Expanding the refresh item's action view serves as the progress indicator; before the menu
	 * exists the request is stored instead.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			// Show the progress once the menu item is available.
			progressWhenReady = true;
		}
	}

	/**
	 * Also drops a stored request, so a later menu build shows no progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * True only when external storage reports the mounted state.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A saved preference wins; without one, the playlist's mode, then the service's, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences appPreferences = getAppPreferences();
		String savedMode = (appPreferences != null) ? appPreferences.getString(PLAYLIST_MODE_KEY, null) : null;
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Shuffle items return not handled, so the superclass also sees them; repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							Radio94172.this,
							audioService.getClass()
					));
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}

			// Always answers with the no-current-track toast.
			case R.id.goto_current_track: {
				handled = true;
				Toast.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG
				).show();
				break;
			}

			// Prefers the service's now-playing title wrapped in listening_to, followed by a space
			// and the item URI when it is shareable. Without a service track it describes this
			// playlist's current item, and with nothing at all it names the station.
			case R.id.share: {
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String noTrackTitle = getString(R.string.no_track);
						if (!title.equals(noTrackTitle)) {
							message = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				if (message.length() == 0) {
					String appName = StationNames.getName(this, themeColor);
					message = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// The scroll row is saved before rebuilding so refreshPlaylistView can restore it
			// afterwards.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio94172_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * For the progress dialog this starts the lookup that later fills the info dialog; for the
	 * info dialog it shows each field row with its text or hides it when empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// A null item means there is nothing to look up; the dialog removal and a toast are
			// posted so they run after onPrepareDialog returns.
			case DIALOG_GETTING_TRACK_INFO: {
				// Kept in a final local so the listeners keep the item even after the field is
				// cleared.
				final AudioItem localTrackInfoItem = trackInfoItem;
				// With no item there is nothing to look up; the error task is posted and runs
				// after this call returns.
				if (localTrackInfoItem == null) {
					if (handler != null) {
						handler.post(new Radio94172_TrackInfoErrorTask(this));
					}
					return;
				}
				// A live stream whose URI differs from lastBadHtml gets a stream info fetch; an
				// equal URI skips it and shows the dialog with empty stream info.
				if (localTrackInfoItem.type.isLiveStream()) {
					if (isNewHtml(localTrackInfoItem.uri)) {
						trackInfoItem = localTrackInfoItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio94172_ShoutcastInfoListener(this, localTrackInfoItem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{localTrackInfoItem.uri});
						return;
					}
					showTrackInfo(localTrackInfoItem, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = localTrackInfoItem;
				Radio94172_TrackInfoLoadedListener onResult = new Radio94172_TrackInfoLoadedListener(this, localTrackInfoItem);
				boolean isAssetFile = localTrackInfoItem.isAsset();
				// Asset items read their tags from the bundled asset file; everything else is
				// fetched remotely by URI.
				if (isAssetFile) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(onResult);
					trackInfoTask = assetInfoTask;
					try {
						// The asset path is the playlist folder plus "/" plus the item URL, e.g.
						// folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty
						// folder, or a null playlist, gives just "a.mp3".
						String audioFolder = (playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" : "");
						String assetPath = localTrackInfoItem.uri;

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFolder + assetPath)});
					}
					catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio94172_ShowTrackInfoTask(this, localTrackInfoItem));
						}
					}
					return;
				}
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(onResult);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[]{localTrackInfoItem.uri});
				break;
			}

			case DIALOG_SHOW_TRACK_INFO: {
				// Skipped when the info dialog was dismissed or its view was never inflated.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView == null) {
					break;
				}

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleToUse;
					// An empty or missing title shows the no-title placeholder instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleToUse = trackInfoTitle;
					}
					else {
						titleToUse = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(titleToUse);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Heading, divider and text are shown or hidden together; album, year, stream info
				// and description repeat this pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the saved scroll position
							final ScrollView scroll = scrollView;
							// Posted so the scroll is applied after layout, reapplying the offset
							// saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}

	/**
	 * After the base class handles the delayed load, an ad is loaded into contentAdLayout.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The parent screens' class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(
				R.array.activity_000_classes
		);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable() {
		boolean parentReachable = featureChecker.isReachable(this, "material");
		return parentReachable;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * -1 for the action bar color leaves the controls background alone; the status bar color then
	 * goes to applyThemeColor, where -1 means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor) {
		if (actionBarColor != -1) {
			toolbarColor = actionBarColor;

			LinearLayout controlsLayout = ((LinearLayout) findViewById(R.id.music_controls));
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(statusBarColor);
	}

	/**
	 * Sets up the controls and list, restores dialog and menu state, decides auto-play and obtains
	 * a playlist. If the manager is idle and the track list is expandable, the saved file is
	 * loaded; if not expandable the playlist is built here from resource arrays. If the manager is
	 * busy, only flags and progress are set and the playlist arrives by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio94172_activity_title);

		// The stub is filled with radio_controls; NO_ID leaves the inflated view with the id from
		// its own layout.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlView = controlStub.inflate();
			if (controlView == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up once and wired to onClick; a layout lacking a button simply
		// leaves it unwired.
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

		// Set only while still -1; StationNames.getName later uses it as the station index for
		// share text.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		boolean alreadyGotInfo = false;
		// alreadyGotInfo is true when the info dialog was open or a lookup was in progress at save
		// time.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			alreadyGotInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				alreadyGotInfo = true;
			}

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

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean startedFromNotification = false;
		// Auto-play the first track only on a fresh start that did not
		// come from the notification.
		Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra(AutoPlayTrack_EXTRA, -1);
			startedFromNotification = startIntent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}
		autoPlayFirstTrack = (savedInstanceState == null && !startedFromNotification);

		if (Radio94172_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio94172_track_types,
					R.array.Radio94172_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With restored track info state the age limit passed is 0 instead of one day.
				long maxAge = (showingTrackInfo || alreadyGotInfo ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
				loadPlaylist(maxAge);
			}
			else {
				// Not expandable: the playlist is built here from the resource arrays, with no
				// manager round trip.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio94172/radio_playlist_462573_504518_94172";
				Playlist.PlaylistExpander resourceBuilder = builder.withResources(
						this,
						R.array.Radio94172_track_files,
						R.array.Radio94172_track_titles,
						R.array.Radio94172_track_descriptions,
						R.array.Radio94172_track_types
				);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// After a restore these flags came from the bundle; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio94172_track_types,
						R.array.Radio94172_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Radio94172_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys always control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Applies theme colors now; onToolbarSwatchReady may recolor later.
		applyThemeColor(-1);
	}

	/**
	 * Builds the progress dialog for a lookup and the info dialog; onPrepareDialog does the
	 * filling each time either is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog trackInfoDialog = new ProgressDialog(this);
				dialog = trackInfoDialog;
				trackInfoDialog.setMessage(getString(R.string.getting_track_info));
				trackInfoDialog.setIndeterminate(true);

				trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running task is cancelled; the dialog is then removed so the next
						// show builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				break;
			}

			case DIALOG_SHOW_TRACK_INFO: {
				// The view is populated in onPrepareDialog().
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo so onPrepareDialog and
								// a later restore stop treating the dialog as open.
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
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * The scroll row is saved on every pause, and the configuration-change mark is reset.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Marks that state is being handed over for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in this activity's private
	 * preferences along with the playlist's player state and current track. commit writes
	 * synchronously, so the values are there before the next restore.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			// Remember the last position the user was at in the list.
			SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
			if (appPreferences != null) {
				SharedPreferences.Editor editor = appPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Group ids naming each row-menu action; the item id carries the row index.
	 */
	private final static int GROUP_SET_RINGTONE_MENU = 1;
	private final static int GROUP_SET_NOTIFICATION_SOUND_MENU = 2;
	private final static int GROUP_SET_ALARM_SOUND_MENU = 3;
	private final static int GROUP_SHARE_MENU = 4;
	private final static int GROUP_TRACK_INFO_MENU = 6;
	private final static int GROUP_DOWNLOAD_AND_PLAY_MENU = 11;
	private final static int GROUP_DOWNLOAD_MENU = 12;
	private final static int GROUP_DOWNLOADER_MENU_CANCEL = 13;
	private final static int GROUP_PLAYER_MENU_PLAY_STREAM = 14;
	private final static int GROUP_PLAYER_MENU_PLAY_LOCAL = 15;
	private final static int GROUP_PLAYER_MENU_PAUSE = 16;
	private final static int GROUP_PLAYER_MENU_STOP = 17;
	private final static int GROUP_PLAYER_MENU_CLEAR = 18;
	private final static int GROUP_DOWNLOADER_MENU_DELETE = 19;

	/**
	 * Launch intent extras: a row to auto-play and whether the screen was opened from the
	 * notification.
	 */
	private final static String AutoPlayTrack_EXTRA = "AutoPlayTrack";
	private final static String FROM_NOTIFICATION_EXTRA = "fromNotification";

	/**
	 * Scrolls to the row saved by saveListState, or row 0 when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences appPreferences = getPreferences(MODE_PRIVATE);
		if (appPreferences != null) {
			int index = appPreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only while asked to show playing and the
	 * service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean makePlayingState) {
		boolean playing = makePlayingState && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, saves it under
	 * PLAYLIST_MODE_KEY so getPlaylistMode prefers it, and toasts when a message is given; menu
	 * items pass null to stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		// Save the updated value in shared preferences.
		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * Sets the mode on the service and this playlist, saves it under REPEAT_MODE_KEY, and toasts
	 * like setPlaylistMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * A preferences file separate from getPreferences, which holds the list scroll and track
	 * state.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.galravik.californiaradio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Repeat always starts from OFF.
	 */
	private Playlist.RepeatMode getRepeatModeDefault() {
		return Playlist.RepeatMode.OFF;
	}


	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	// Carries the current track and player state over from the service's
	// playlist and hands the new playlist to the service.
	private void applyPlaylistDefaults(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist; a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list does not match the current one but is the same as the
				// new one, the current row is recovered: the service's own index if its item
				// equals the playing item, otherwise the playing item's position in the new list,
				// found by item and then by URI. Example: service at row 4 whose playing item now
				// sits at row 6 moves the new list to row 6; a result of -1 sets nothing.
				if (!servicePlaylist.matches(playlist)) {
					// A service on an unrelated playlist keeps it, and the new list is not handed
					// over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Player state is copied whenever the service has a playlist, and the new list is
				// then handed to the service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * False with no cache service or an empty name; otherwise checks whether a file exists at the
	 * path the service gives.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text: the title, then the present parts of album, artist and year in
	 * parentheses, then the URI when shareable, all inside the listening_to string. Example: title
	 * T, artist A, year 1999 gives "T (A, 1999)". With no title the URI alone is used, and with
	 * neither the string gets an empty argument.
	 */
	private String describeTrack(AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasOtherInfo = (album != null && album.length() > 0)
						|| (artist != null && artist.length() > 0)
						|| (year != null && year.length() > 0);
				if (hasOtherInfo) {
					String prefix = title + " (";
					if (album != null && album.length() > 0) {
						prefix += album;
						if (artist != null && artist.length() > 0) {
							prefix += ", " + artist;
						}
						if (year != null && year.length() > 0) {
							prefix += ", " + year;
						}
					}
					else if (artist != null && artist.length() > 0) {
						prefix += artist;
						if (year != null && year.length() > 0) {
							prefix += ", " + year;
						}
					}
					else if (year != null && year.length() > 0) {
						prefix += year;
					}
					prefix += ")";
					title = prefix;
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}

				listeningTo = title;
			}
			else {
				title = item.uri;
				if (title != null && title.length() > 0) {
					listeningTo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Track info dialog state, package-visible; saved in onSaveInstanceState and read back in
	 * onCreate.
	 */
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	private String statusText;

	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Records the request, then explains; on OK it opens the system screen for this package's
	 * settings grant with request code 50, and cancel or dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int itemId) {
		pendingRequestCode = type;
		pendingItemId = itemId;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.galravik.californiaradio"));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Cancel all actions.
								pendingRequestCode = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel all actions.
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				}
		);

	}

	/**
	 * Code 50 is that settings screen; the grant is checked with canWriteSettings instead of
	 * reading resultCode, and on success the flow moves on to the storage step.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() == false) {
				// Cancel the user-initiated action.
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
			else {
				// The user granted the WRITE_SETTINGS permission; continue
				// with the action in progress.
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 are the sound types used by setSoundWithPermission; with the grant the stored
	 * row is set. The pending request is cleared afterwards for every code, including those passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// We have finished handling the pending request.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * One listener serves OK and Cancel, telling them apart by its which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Ends the lookup and shows the info dialog with the item's title and description, on the
	 * activity's handler. With stream info, the song title follows the item title after a blank
	 * line, and the stream row lists online state, listeners, peak, maximum and bitrate on
	 * separate lines; artist, album and year are always blanked.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String suffix;
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						String infoDescription = info.getSongTitle();
						if (infoDescription.length() > 0) {
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online, zero as offline.
						String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

						suffix = status
								+ lineSeparator
								+ currentListeners
								+ lineSeparator
								+ peakListeners
								+ lineSeparator
								+ maxListeners
								+ lineSeparator
								+ bitrate;
					}
					else {
						trackInfoTitle = item.title;
						suffix = "";
					}

					trackInfoShoutcast = suffix;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Empty or null messages show nothing.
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
	 * Brings cache entries in line with the caching preferences and the player: flagged entries
	 * lose the flag when keeping is off or the file is gone, downloaded ones gain the flag or are
	 * reset to NONE, queued ones start when auto-download is on, and stale PLAYING or STREAMING
	 * marks become STOPPED. The item the service is on is then marked. The activity field must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio94172 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean modified = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCached = CachePreferences.isCachingEnabled();
				boolean downloadFirst = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int playlistSize = activity.playlist.size();
					// Stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < playlistSize && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;
						boolean isServiceItem = item.isSameAs(serviceItem);

						// Verify that a cached item's protected status matches
						// the cache retention settings.
						if (activity.cacheService.isAvailable(itemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
							if (cacheItem.flagged) {
								// A flag survives only if keeping is on and the cached file still
								// exists.
								if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemUrl, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Reads the state captured before the updates above, not the value
							// just written.
							if (downloadFirst && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.startDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isServiceItem)) {
								// A PLAYING or STREAMING mark on any item the service is not
								// currently on is reset to STOPPED.
								activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						// Reflect the state of the item the service is playing.
						if (samePlaylist && isServiceItem) {
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped player leaves its mark unchanged.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else {
					// Without a service only the flag and downloaded checks run, and entries
					// already in line skip the modified mark.
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && isCancelled() == false; ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String itemUrl = item.uri;

						// Verify that a cached item's protected status matches
						// the cache retention settings.
						if (activity.cacheService.isAvailable(itemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
							if (cacheItem.flagged) {
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setItemFlag(itemUrl, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(itemUrl, true);
								}
								else {
									activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			}
			return modified;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when entries changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Item under lookup; non-null means a lookup is running, and it is saved across restarts.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Called by the track-info helpers once the tags are in: the finished lookup is cleared, so
	 * cancel and save no longer see it.
	 */
	void clearTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Called by the track-info helpers after the fields are set: dialog 2 opens at the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Binds once per start cycle with a START intent; the requested flag blocks a second bind
	 * until onStop resets it. Each receiver is created and registered only if absent, since onStop
	 * nulls them. The final sync refreshes views when the service is already bound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Pick up changes to the player type preference.
		playerMode = PodcastPreferences.getPlayerType(this);
		if (audioServiceBound == false && audioServiceBindRequested == false) {
			audioServiceBindRequested = true;

			Intent intent = new Intent("com.galravik.californiaradio.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);

			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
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

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.californiaradio.Radio94172.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncWithService();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, unregisters all three receivers, stops the ticker and drops cached
	 * views so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (Radio94172_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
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
		// The progress ticker is stopped before the cached views are dropped.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels any running lookup and drops the service reference before the base class finishes.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * The scroll offset is read live from the dialog only while it is showing; otherwise no scroll
	 * key is written and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewSource = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewSource != null) {
				trackInfoScrollY = scrollViewSource.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * On return from stopped, an expandable list with EXPANDED status is expanded again and one
	 * with SAVED status is reloaded with the one-day limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus currentStatus = Radio94172_PlaylistManager.getStatus(
					this
			);
			if (currentStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (currentStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
