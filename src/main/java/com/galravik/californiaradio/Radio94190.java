/*
 * Shows one radio playlist with play, pause and stop controls and keeps it in step with a bound
 * AudioService. The list is either built right away from resource arrays or loaded and expanded by
 * Radio94190_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player and registers three receivers, and onStop
 * saves, unbinds and unregisters them, so the two calls must stay paired. When the player
 * connects, playerConnection either adopts the service's equal playlist or hands ours over, then
 * runs any pending auto-play. Per-track context menu groups drive track-info dialogs, sharing,
 * cache downloads and a permission chain for setting sounds, whose progress is kept in the shared
 * pending fields.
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

import com.galravik.californiaradio.AudioService.PlayerState;
import com.galravik.californiaradio.CacheItem.CacheState;
import com.galravik.californiaradio.Playlist.RepeatMode;
import com.galravik.californiaradio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * refreshAdapter builds the PlaylistAdapter with this activity as its click, item-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio94190 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean	enabled	                                  = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static ParentChecker	parentChecker	                        = new ParentChecker();
	private int	                 toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved as "StatusText" and compared with
	 * R.string.no_track to decide whether a stopped player should blank the title.
	 */
	private String	             statusText;
	/**
	 * Set in playerConnection and nulled only in onDestroy, so it can still hold the previous
	 * binding after onStop. Binding is asynchronous, so every playback path checks it for null
	 * first.
	 */
	private AudioService	     audioService;
	private AudioServiceReceiver	audioReceiver;
	private boolean	             cacheServiceBound;
	/**
	 * Set by cacheConnection. Where it is null, the context menu sends the same request to
	 * AudioCacheService as an intent instead of calling it.
	 */
	private AudioCacheService	audioCacheService;
	private SetRingtoneReceiver	ringtoneReceiver;
	private PlaylistManagerReceiver	playlistReceiver;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync pass never outlives the visible activity.
	 */
	private CacheSyncTask	     cacheTask;
	/**
	 * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll position.
	 */
	private View	             trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is saved and restored with the instance state and set
	 * to 0 whenever new info is shown.
	 */
	int	                         trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2. Each is saved in onSaveInstanceState and read back in
	 * onCreate, so the dialog survives recreation.
	 */
	String	                     trackInfoTitle;
	String	                     trackInfoAlbum;
	String	                     trackInfoArtist;
	String	                     trackInfoYear;
	String	                     trackInfoShoutcast;
	String	                     trackInfoDescription;
	/**
	 * Item whose info is being fetched. It must be set before showDialog(3), because
	 * onPrepareDialog starts the lookup from it.
	 */
	AudioItem	                 pendingTrackItem;
	/**
	 * Running lookup task. Cancelling dialog 3 and onDestroy both cancel it and set it to null.
	 */
	TrackInfoTask	             trackInfoTask;
	/**
	 * isNewHtml compares stream URIs with this value. A live stream whose uri equals it skips
	 * StreamInfoTask and is shown with empty info. It is saved under "LastBad7Html".
	 */
	volatile String	             lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the playlist manager. It
	 * decides loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean	             playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * playerConnection and refreshAdapter first sees both a list and a service consumes it.
	 */
	private boolean	             autoPlayPending;
	private boolean	             retainingInstance;
	protected RecyclerView	     recyclerView;
	protected LinearLayoutManager	layoutManager;
	private MenuItem	         refreshMenuItem;
	/**
	 * Records a refresh-animation request made before the menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean	             progressStartPending;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean	             refreshNeeded;
	/**
	 * True while dialog 2 is open. The dialog's OK and cancel handlers set it back to false.
	 */
	boolean	                     showingTrackInfo;
	/**
	 * The list on screen. playerConnection may swap it for the service's equal object, so both
	 * then share position and state.
	 */
	private Playlist	         playlist;
	private AudioCacheApi	     statusHelper;
	/**
	 * The seek bar and title view are looked up lazily and cleared in onStop, so the next lookup
	 * finds the views again.
	 */
	private SeekBar	             seekBar;
	private TextView	         timeCurrentView;
	private TextView	         trackTitleView;
	private ImageButton	         playButton;
	private ImageButton	         pauseButton;
	private ImageButton	         stopButton;
	/**
	 * -1 until onCreate resolves it through StationNames.getDefaultIndex. It is later passed to
	 * StationNames.getName for the fallback share text.
	 */
	int	                         accentColor	                        = -1;
	/**
	 * pendingRingtoneType and pendingTrackPosition carry a sound-setting request across permission
	 * dialogs and the system settings screen. -1 means no request, and both are reset after each
	 * attempt.
	 */
	private int	                 pendingRingtoneType	                = -1;
	private int	                 pendingTrackPosition	                = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType	         playerType	                            = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast	             toast	                                = null;
	/**
	 * toolbarColorBase and toolbarColorAlt keep this initial value until applyToolbarTint resolves
	 * the theme colours.
	 */
	private int	                 toolbarColorBase	                    = 0xDFFFFFFF;
	private int	                 toolbarColorAlt	                    = 0xDFFFFFFF;
	/**
	 * serviceBound is true only between onServiceConnected and unbinding. serviceBindRequested
	 * stops onStart from binding twice while a connection is still on its way.
	 */
	private boolean	             serviceBound	                        = false;
	private boolean	             serviceBindRequested	                = false;
	/**
	 * These flags decide which context-menu entries exist. onContextItemSelected checks them again
	 * before acting.
	 */
	private boolean	             ringtoneAllowed	                    = false;
	private boolean	             notificationAllowed	                = false;
	private boolean	             alarmAllowed	                        = false;
	private boolean	             shareAllowed	                        = true;
	private boolean	             shareVisible	                        = true;
	/**
	 * Toggled on each blink tick to alternate the time label between visible and invisible.
	 */
	private boolean	             blinkOn	                            = false;
	/**
	 * Created with the activity, so posted work such as showTrackInfo's dialog update runs on the
	 * thread that created it.
	 */
	private final Handler	     handler	                            = new Handler();
	private int	                 displayRotation	                    = -1;
	/**
	 * Index from the "AutoPlayTrack" extra, -1 when absent. When set, it is played instead of
	 * track 0.
	 */
	private int	                 autoPlayTrack	                        = -1;
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String buildEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Builds the share line for one track. An untitled track gives only its uri. A titled one
	 * appends the non-empty album, artist and year in brackets, then its uri if hasShareableUri
	 * allows. Example: title "Song", empty album, artist "Band", year "1999" gives "Song (Band,
	 * 1999)". The result is always wrapped in R.string.listening_to, even when the inner text is
	 * empty.
	 */
	private String describeItem(AudioItem track)
	{
		String audioItem = "";
		if (track != null) {
			String title = track.title;
			if ((title == null) || (title.length() <= 0))
			{
				String url = track.uri;
				if ((url != null) && (url.length() > 0))
				{
					audioItem = track.uri;
				}
			}
			else
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The bracket is opened only when at least one detail exists. The check at the end
				// closes it under the same condition.
				audioItem = ((haveAlbum || haveArtist || haveYear)? (title + " (") : title);
				if (haveAlbum)
				{
					audioItem += album;
					if (haveArtist)
					{
						audioItem += ", " + artist;
					}
					if (haveYear)
					{
						audioItem += ", " + year;
					}
				}
				else if (haveArtist)
				{
					audioItem += artist;
					if (haveYear)
					{
						audioItem += ", " + year;
					}
				}
				else if (haveYear)
				{
					audioItem += year;
				}
				if (haveAlbum || haveArtist || haveYear)
				{
					audioItem += ")";
				}
				if (track.hasShareableUri())
				{
					// The uri is separated by a space only when text already precedes it.
					audioItem = ((audioItem.length() > 0)? (audioItem + " ") : audioItem) + track.uri;
				}
			}
		}
		return getString(R.string.listening_to, audioItem);
	}
	/**
	 * Runs once the bind from onStart or playTrackAt succeeds, and reconciles this screen's list
	 * with the service.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service in serviceRef.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// The UI is refreshed before the list is reconciled, so buttons and time first show
			// the service's own state.
			updatePlaybackUi();
			// While paused on this list the time label blinks. Playing, preparing and stopped keep it
			// steady.
			if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused) && (blinkTimer != null))
			{
				blinkTimer.start();
			}
			/*
			 * Adopt the service's playlist if it is the same one, otherwise hand ours to the service.
			 */
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one gets ours. A non-empty list that differs
				// is left in place, and this screen just does not count as playing.
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's object lets index and state changes made by the
						// service show in these rows without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// True only when the service kept a different non-empty list.
				boolean playlistNeither = !playlist.isSameAs(audioService.getPlaylist());
				// Auto-play may start only when the player is stopped or is paused on another
				// list. Playing anything, or pausing on this list, blocks it.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && playlistNeither);
				// An explicit track index wins over the generic request. Both are cleared whether
				// or not playback started, so a launch auto-plays at most once.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect it points the cache service at "audio_cache.dat" and passes
	 * "Radio94190_cache.dat" to mergeAndDelete. Disconnect clears the bound flag and statusHelper.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setActiveFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio94190_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			statusHelper = null;
		}
	};
	/**
	 * Background pass that lines up cache-table entries with files on disk and with the player
	 * state. It returns a Boolean telling whether any entry changed. The activity field must be
	 * set before execute, since doInBackground reads every input through it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio94190	activity;
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Boolean treeUpdated = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both preferences are read once per pass, so changing them during a pass does not
				// affect it.
				boolean keepCached = CachePreferences.isCachingEnabled();
				boolean queueDownloads = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistNeither = !activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list an empty item is used, so no row can
					// match as the playing one.
					AudioItem playItem = (playlistNeither) ? AudioItem.empty() : activity.audioService.getCurrentItem();
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean itemIsPlayItem = item.isSameAs(playItem);
							if (activity.audioCacheService.isAvailable(url)) // Exists in table
							{
								/*
								* Clear any missing or partially downloaded files
								*/
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A flagged entry keeps its flag only while caching is on and its
								// named file still exists. Otherwise the flag is cleared and the
								// change recorded.
								if (cacheItem.flagged)
								{
									boolean interruptedExists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!interruptedExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
										treeUpdated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean downloadedExists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (downloadedExists)
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									treeUpdated = true;
								}
								/*
								* Queue downloads as needed
								*/
								CacheState status = cacheItem.state;
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable items that are not live streams.
								if (queueDownloads && (status == CacheState.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING))
								{
									if (playlistNeither || !itemIsPlayItem)
									{
										activity.audioCacheService.setItemStatus(url, CacheState.STOPPED);
										treeUpdated = true;
									}
								}
							}
							// The current item's status follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped player leaves it
							// unchanged.
							if (!playlistNeither && itemIsPlayItem)
							{
								if (activity.audioService.isPlaying())
								{
									activity.audioCacheService.setItemStatus(url, (activity.audioService.isStreaming())? CacheState.STREAMING : CacheState.PLAYING);
									treeUpdated = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheState.PAUSED);
									treeUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run; no downloads are queued and no
					// play status is touched.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isAvailable(url)) // Exists in table
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.flagged)
								{
									boolean interruptedExists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!interruptedExists)
									{
										activity.audioCacheService.setItemFlag(url, false);
									}
									else
									{
										// Skips the change flag because a flagged entry whose file
										// still exists needed no update.
										continue;
									}
									treeUpdated = true;
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
									boolean statusExists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (statusExists)
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheState.NONE);
									}
									treeUpdated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return treeUpdated;
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(Object treeUpdated)
		{
			// A cancelled task never touches the list. Otherwise rows are redrawn only when
			// something changed.
			if (!isCancelled() && (Boolean)treeUpdated)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galravik.californiaradio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Updates the controls from the player's local broadcasts. Every broadcast is ignored while
	 * the service plays a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.galravik.californiaradio.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.galravik.californiaradio.extra.STATE");
				intent.getIntExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlayerState constant, since
				// valueOf throws on anything else.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Playing:
						updatePlaybackUi();
						// The blink is stopped with the label forced visible, so it cannot stay
						// hidden on an invisible tick.
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					// Stopping resets the seek bar and time to 0:00. The title is blanked unless
					// it already shows the no-track text.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// Preparing shows the service's now-playing text and resets the position to
					// 0:00 before sound starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkTimer != null) && (timeCurrentView != null))
						{
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws all rows so their indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.galravik.californiaradio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The same millisecond value moves the seek bar and is formatted for the
					// label. Without a seek bar only the label changes.
					int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.galravik.californiaradio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.galravik.californiaradio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the player is stopped, new text is
				// blanked unless the title currently shows no-track.
				if ((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getPlayerState() == PlayerState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.galravik.californiaradio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galravik.californiaradio.broadcast.ERROR".equals(action))
			{
				String errMsg = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setTrackTitle(errMsg);
				}
			}
		}
	}
	/**
	 * Applies results from Radio94190_PlaylistManager to this screen and to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Measured before the list is replaced: the service counts as using it if it has
				// no list or plays the old one, and only then is the new list pushed.
				boolean playlistUsed = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// A loaded list always starts with repeat off and the saved shuffle mode.
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio94190_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService runs before refreshAdapter, so any current index carried
					// over from the service is already set when the rows are drawn.
					syncWithService(playlist);
					refreshAdapter();
					savePlaylist();
					if (playlistUsed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					boolean newAdapter = (audioService != null) && isPlayingThisPlaylist();
					// After a reload, a list paused in the service makes the time label blink
					// again.
					if (newAdapter && audioService.getPlayerState() == PlayerState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as a load, without saving here, because the expand request already
				// asks the manager to save. The refresh animation stops even when no list came
				// back.
				boolean playlistUsed = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio94190_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();
					if (playlistUsed)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.galravik.californiaradio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// The STATUS extra must be a PlaylistStatus name. Only a failed expansion
					// needs handling: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/*
	 * Hands the new playlist to the service, carrying over the service's current track and state when it plays the same list.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		// Nothing happens without a service or a new list.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list no longer matches ours but equals the new one, the new
				// list takes over the service's position. An unrelated service list returns early
				// and is not replaced.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it points at the item actually
					// playing. Otherwise the playing item is searched in the new list by identity,
					// then by uri, and -1 is left when nothing matches.
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the rows show playing or paused right after the
				// swap.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * If the menu has not been built yet, only the request is recorded; onCreateOptionsMenu calls
	 * this again once refreshMenuItem exists.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressStartPending = pending;
	}
	/**
	 * Clearing the pending flag stops a later menu build from restarting a finished animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}
	/**
	 * Refreshes title, time and buttons, but only while the service plays this list. The title is
	 * read from the service only when the view reference was cleared, as after onStop or
	 * playTrackAt.
	 */
	void updatePlaybackUi()
	{
		if ((audioService != null) && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 means the service has none, and it is shown as 0:00.
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					if (timeCurrentView != null)
					{
						// Earlier posts are removed first so repeated calls leave one progress
						// loop instead of several.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	/**
	 * Exactly one of play and pause is visible: pause only while this list is playing, play
	 * otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingThis = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlayingThis)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlayingThis)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Polls the service every 1000 ms while it plays and stops rescheduling itself once playback
	 * ends. onStop removes it from both views it may be posted on.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each tick flips the time label's visibility. INVISIBLE keeps the label's space, so the
	 * controls do not shift. It is started when playback pauses and stopped on play, prepare and
	 * stop.
	 */
	private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility((blinkOn)? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * The list itself goes through Radio94190_PlaylistManager.setCurrentPlaylist; the SAVE intent
	 * carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.galravik.californiaradio.Radio94190.PlaylistManager.action.SAVE", null, Radio94190.this, Radio94190_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94190_playlist.json");
		Radio94190_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * age is a limit in milliseconds. onCreate and onRestart pass one day, 86400000, and onCreate
	 * passes 0 when restoring track info. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long age)
	{
		Intent intent = new Intent("com.galravik.californiaradio.Radio94190.PlaylistManager.action.LOAD", null, Radio94190.this, Radio94190_PlaylistManager.class);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94190_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}
	/**
	 * Publishes an empty expanding list with this screen's settings, then asks the manager to fill
	 * it from the four resource arrays and save it. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.galravik.californiaradio.Radio94190.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio94190_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio94190/radio_playlist_462573_504518_94190";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist expandingPlaylist = expander.build();
		Radio94190_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio94190_track_files);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio94190_track_titles);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio94190_track_descriptions);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio94190_track_types);
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.FILENAME", "Radio94190_playlist.json");
		intent.putExtra("com.galravik.californiaradio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	/**
	 * The adapter is created once and afterwards only given the new list. A pending auto-play runs
	 * only if the service is stopped, or is paused on another list. In every other case the
	 * request is simply dropped.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			// The adapter is created once; later calls only swap its list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio94190));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolling after the list is set makes the saved row index refer to the new rows.
		restoreListScroll();
		// Repeats the auto-play rule of playerConnection. Whichever runs second, once both list
		// and service exist, performs it.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistNeither = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistNeither))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistNeither = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistNeither))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Compares with isSameAs rather than identity, so an equivalent list loaded again still counts
	 * as the one playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		// Used as the gate for all playback UI updates and for routing prev and next to the
		// service.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}
	/**
	 * Precedence: the saved "PLAYLIST_MODE" preference, then the list's mode, then the service's,
	 * then SEQUENTIAL. A saved value must be a ShuffleMode name, or valueOf throws.
	 */
	private ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getAudioPrefs();
		String savedMode = (prefs != null)? prefs.getString("PLAYLIST_MODE", null) : null;
		ShuffleMode shuffleMode = (savedMode != null)? ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	/**
	 * The mode is written to both lists and to preferences, so the next load or build reads it
	 * back through getShuffleMode. Callers passing null or empty get no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	/**
	 * The service is told through setRepeatMode, while our list's field is set directly. The value
	 * is also stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	/**
	 * Named preferences file for the playback modes, kept apart from the per-activity file holding
	 * the scroll row.
	 */
	private SharedPreferences getAudioPrefs()
	{
		return getSharedPreferences("com.galravik.californiaradio.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Reads "listIndex" (default 0) from the per-activity preferences that saveListState writes.
	 */
	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, plus the list's player
	 * state and current index. It runs in onPause and before a refresh.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			listIndex = (listIndex != RecyclerView.NO_POSITION)? listIndex : 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions from the adapter are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}
	/**
	 * The group id selects the action and the item id carries the row position, so
	 * onContextItemSelected gets the track back from getItemId. The ringtone entry also needs
	 * phone hardware.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands this list to the service and starts from its current
					// index, or 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// While the service plays this list, prev and next go to it. Otherwise only the
				// list's current index moves and the rows are redrawn, with no playback.
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
				// counts as on.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing list or
				// mode counts as OFF.
				RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Runs the action chosen in a row's context menu. The item id is the row position, and -1 goes
	 * to the superclass. Every handled group returns true, even when its checks stop it from doing
	 * anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id != -1)
		{
			switch (item.getGroupId())
			{
				case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							// Dialog 3 is the progress dialog. onPrepareDialog then starts the
							// lookup for pendingTrackItem.
							showDialog(3);
						}
					}
					break;
				}
				case 1:
				{
					if (ringtoneAllowed)
					{
						// Setting a system sound needs write-settings access first. Without it,
						// the request is parked and the system screen is offered.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, id);
						}
						else
						{
							requestWriteSettings(1, id);
						}
					}
					break;
				}
				case 2:
				{
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, id);
						}
						else
						{
							requestWriteSettings(2, id);
						}
					}
					break;
				}
				case 3:
				{
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, id);
						}
						else
						{
							requestWriteSettings(3, id);
						}
					}
					break;
				}
				case 4:
				{
					if (shareAllowed)
					{
						String text = "";
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null)
							{
								text = describeItem(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so the two do not replace each other.
							int requestCode = RequestCodes.next();
							Playlist srcPlaylist = playlist;
							String srcTitle = audioItem.title;
							// The play intent names the row index, the list id, the manager prefix
							// and the title, so it can be matched to this list when the download
							// finishes.
							Intent playIntent = new Intent("com.galravik.californiaradio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
							/*
							 * Identify the source playlist for auto-play after the download.
							 */
							if (srcPlaylist != null)
							{
								playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_ID", srcPlaylist.id);
							}
							playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_MANAGER_PREFIX", Radio94190_PlaylistManager.getPrefix());
							if ((srcTitle != null) && !srcTitle.isEmpty())
							{
								playIntent.putExtra("com.galravik.californiaradio.extra.TITLE", srcTitle);
							}
							// A PendingIntent that loads the saved list file travels inside the
							// play intent as PLAYLIST_LOAD_INTENT.
							Intent loadIntent = Radio94190_PlaylistManager.createLoadIntent(this, "Radio94190_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.galravik.californiaradio.extra.PLAYLIST_LOAD_INTENT", loadPending);
							PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pending != null)
							{
								// A bound cache service is called directly. Otherwise the same
								// download goes out as a DOWNLOAD intent with AUTOPLAY true.
								if (audioCacheService != null)
								{
									audioCacheService.downloadItem(audioItem.uri, false, true, pending);
								}
								else
								{
									Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", true);
									intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", pending);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Download only: the same fallback as above, with AUTOPLAY false.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				// Both groups simply play the row.
				case 15:
				{
					playTrackAt(id);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only when the service plays this list and the
						// position passes isCurrentIndex.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17:
				{
					if ((audioService != null) && (playlist != null))
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Resets the download progress
				case 18:
				{
					if ((audioService != null) && (playlist != null))
					{
						boolean resetProgress = false;
						// For this list the player is reset as well. In either branch the stored
						// progress of that file goes back to 0.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
							}
							resetProgress = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(id), 0);
							resetProgress = true;
						}
						if (resetProgress)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletion goes through the bound service, or through a DELETE
								// intent when it is not bound.
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.galravik.californiaradio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio94190_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isParentReachable()
	{
		// Uses the static shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean hasContent = false;
		setToolbarTitle(R.string.Radio94190_activity_title);
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		// Later code uses recyclerView without null checks, so the layout must provide
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultIndex(this);
		}
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// An info lookup in progress at save time marks the state as having content, which
			// forces a fresh load below.
			hasContent = (pendingTrackItem != null) || hasContent;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play runs only on a fresh start; recreation and returns from the notification leave
		// playback alone.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;
		// If the manager is already loading or expanding, no new request is sent; the result will
		// still reach the receiver. Only the flags are set, and the spinner is shown while
		// expanding.
		if (!Radio94190_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio94190_track_types, R.array.Radio94190_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Age 0 forces a reload when track info was open or being fetched. Otherwise a
				// saved list up to 1000*60*60*24 = 86,400,000 ms (one day) old is accepted.
				loadPlaylist((showingTrackInfo || hasContent)? 0 : 1000 * 60 * 60 * 24);
			}
			else
			{
				// A list that needs no expansion is built at once from the four resource arrays
				// and shown right away.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio94190/radio_playlist_462573_504518_94190";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio94190_track_files, R.array.Radio94190_track_titles, R.array.Radio94190_track_descriptions, R.array.Radio94190_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio94190_track_types, R.array.Radio94190_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio94190_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
		WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		displayRotation = (display != null)? display.getRotation() : displayRotation;
		// -1 makes applyToolbarTint take the colour from the toolbar theme.
		applyToolbarTint(-1);
	}
	/**
	 * Dialog 2 shows the track info and dialog 3 shows progress during a lookup. Cancelling 3
	 * stops the lookup and removes the dialog, so the next showDialog(3) builds and prepares it
	 * again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface arg0, int arg1)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface arg0)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}
	/*
	 * Called each time the dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section shows its heading, rule and text only for a non-empty value, and hides all
		// three otherwise. A missing title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the description's
							// height is known.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the lookup for pendingTrackItem and chooses the task by
			// item type.
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// A live stream is queried with StreamInfoTask unless its uri is the last bad one.
				// In that case info is shown at once with empty Shoutcast data.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new ShowTrackInfoListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoListener listener = new TrackInfoDialogListener(this, item);
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try
					{
						String url = item.uri;
						String folder = (playlist != null)? playlist.folder : null;
						// Assets are opened under the list's folder when it has one. Example:
						// folder "music" and uri "a.mp3" give "music/a.mp3".
						String assetPath = ((folder != null) && !"".equals(folder))? folder + "/" + url : url;
						task.execute(getAssets().openFd(assetPath));
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						// A file that cannot be opened clears the lookup and posts
						// ResetTrackInfoTask.
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new ResetTrackInfoTask(this, item));
						}
						return;
					}
				}
				// Anything that is neither a stream nor an asset is looked up by uri with
				// RemoteInfoTask.
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(item.uri);
			}
			else if (handler != null)
			{
				// Without an item the progress dialog is removed and the failure told, posted so
				// this runs after the current callback returns.
				handler.post(new Radio94190_TrackInfoErrorTask(this));
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		if (pendingTrackItem != null)
		{
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Radio94190_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.load(this, contentAdLayout);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// 50 is the request code requestWriteSettings uses for the system settings screen.
			// Access granted retries the parked request; denial drops it.
			case 50:
				if (canWriteSettings())
				{
					if ((pendingRingtoneType != -1) && (pendingTrackPosition != -1))
					{
						setSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
					}
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		RepeatMode repeatMode;
		ShuffleMode shuffleMode;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.share:
			{
				String text = "";
				// Share text takes the service's now-playing text plus a shareable uri first, then
				// the list's current item, then the station name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri())
					{
						text = (text.length() > 0? text + " " : text) + audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					text = describeItem(playlist.getCurrentItem());
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, StationNames.getName(this, accentColor));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				consumed = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					consumed = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll row is saved first, so restoreListScroll returns to it after the
				// expanded list arrives.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// Saving here keeps the scroll row for refreshAdapter on the next build.
		saveListState();
		retainingInstance = false;
	}
	/*
	 * Called each time the activity comes to the foreground.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code equals the parked type from setSoundWithPermission, and type 3 maps to
		// sound type 4 as in soundTypeLabel. The parked request is cleared after any result.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingTrackPosition, 1);
				}
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingTrackPosition, 2);
				}
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setSoundFromTrack(pendingTrackPosition, 4);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			// The bind uses a START action intent with BIND_AUTO_CREATE, which creates the service
			// if it is not running.
			Intent playerIntent = new Intent("com.galravik.californiaradio.audio.action.START", null, this, AudioService.class);
			playerIntent.putExtra("com.galravik.californiaradio.extra.PLAYER_TYPE", 3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.broadcast.STATE_CHANGED");
			filter.addAction("com.galravik.californiaradio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galravik.californiaradio.broadcast.POSITION_CHANGED");
			filter.addAction("com.galravik.californiaradio.broadcast.TRACK_CHANGED");
			filter.addAction("com.galravik.californiaradio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galravik.californiaradio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galravik.californiaradio.Radio94190.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// On a first start audioService is still null and this does nothing; the connection
		// callback refreshes the UI later.
		updatePlaybackUi();
	}
	@Override
	public void onStop()
	{
		super.onStop();
		/*
		 * Save info for next time.
		 */
		if (playlistExpandable)
		{
			if (!Radio94190_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		/*
		 * Cancel the cache sync task.
		 */
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		/*
		 * Release the service.
		 */
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
		{
			seekBar.removeCallbacks(progressUpdater);
		}
		// Clearing the cached views makes the next updatePlaybackUi fetch the title from the
		// service again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected void onToolbarSwatchReady(int toolbarTint, int toolbarForeground)
	{
		if (toolbarTint != -1)
		{
			toolbarColor = toolbarTint;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(toolbarForeground);
	}
	private void applyToolbarTint(int toolbarForeground)
	{
		// With -1, the base colour comes from the toolbar theme's primary colour, or stays as it
		// was when the theme attribute does not resolve.
		if (toolbarForeground == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				toolbarForeground = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				toolbarColorBase = toolbarForeground;
			}
		}
		else
		{
			toolbarColorBase = toolbarForeground;
		}
		toolbarColorAlt = toolbarColorBase;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// The alternate colour is the theme accent, falling back to the base colour.
			toolbarColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarColorBase);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			// SRC_IN keeps each icon's shape and replaces its colour with the base colour.
			playButton.setColorFilter(toolbarColorBase, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(toolbarColorBase, PorterDuff.Mode.SRC_IN);
		}
		ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setColorFilter(toolbarColorBase, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(toolbarColorBase);
		}
		TextView timeText = (TextView)findViewById(R.id.time_current);
		if (timeText != null)
		{
			timeText.setTextColor(toolbarColorBase);
		}
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Below Android M there is no write-settings grant to check, so access counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}
	/**
	 * Parks the request, then makes sure storage permission is granted before handing off. The
	 * permission request code is the type itself, which onRequestPermissionsResult maps back. Once
	 * granted, type 3 becomes sound type 4 and the parked fields are cleared.
	 */
	private void setSoundWithPermission(int type, int trackNumber)
	{
		pendingRingtoneType = type;
		pendingTrackPosition = trackNumber;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio94190.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				};
				// Shown when the system asks for an explanation first; OK requests the permission
				// and cancel drops the parked request.
				showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
			return;
		}
		switch (type)
		{
			case 1:
				setSoundFromTrack(trackNumber, 1);
				break;
			case 2:
				setSoundFromTrack(trackNumber, 2);
				break;
			case 3:
				setSoundFromTrack(trackNumber, 4);
				break;
			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}
	/**
	 * Parks the request and offers the system write-settings screen for this package;
	 * onActivityResult picks it up under code 50.
	 */
	private void requestWriteSettings(int type, int position)
	{
		pendingRingtoneType = type;
		pendingTrackPosition = position;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galravik.californiaradio"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
					}
					default:
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager still counts as a phone being present.
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one listener, whose switch tells them apart by whichButton.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener).create().show();
	}
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	/**
	 * Checks storage, a valid row, a non-stream item and, for ringtones, phone hardware, then
	 * hands the item, folder and type to SetRingtoneService. ringtoneType must be 1, 2 or 4, or
	 * soundTypeLabel throws while building an error toast.
	 */
	private void setSoundFromTrack(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				audioItem = playlist.getItem(position);
			}
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!isPhoneAvailable() && (ringtoneType == 1))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.galravik.californiaradio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.galravik.californiaradio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps sound type 1, 2 or 4 to its label and rejects any other value with
	 * IllegalArgumentException.
	 */
	private String soundTypeLabel(int ringtoneType)
	{
		String label;
		switch (ringtoneType)
		{
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}
	/**
	 * Moves the list's index first, then reads the item through the adapter. Without an adapter or
	 * a service the index still moves but nothing plays.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio94190.this, audioService.getClass());
			intent.putExtra("com.galravik.californiaradio.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so updatePlaybackUi reloads the now-playing title from the service.
			trackTitleView = null;
			/*
			 * Rebind if the service is not bound.
			 */
			if (!serviceBound)
			{
				// If the service is not bound, the play intent doubles as the bind intent. The UI
				// then updates when playerConnection fires.
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	/**
	 * Called by the track-info helpers once dialog 3 is gone: the finished lookup is cleared, as
	 * showTrackInfo does.
	 */
	void clearTrackInfoLookup()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	/**
	 * Called by the track-info helpers after they fill the fields: the new info opens at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}
	/*
	 * Shows the popup with information about the specified audio track.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		// The lookup state is cleared right away; the dialog work is posted to the handler so it
		// runs outside the current call.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String shoutcastText = "";
					// The empty info is compared by reference. The title gains two line breaks and
					// the stream title when that is non-empty. A nonzero status shows as
					// online.
					if ((info != null) && (info != ShoutcastInfo.empty()))
					{
						String line = System.getProperty("line.separator");
						trackInfoTitle = (info.getSongTitle().length() > 0? item.title + line + line + info.getSongTitle() : item.title);
						shoutcastText = getString((info.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline) + line
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line + getString(R.string.metadata_peak_listeners, info.peakListeners) + line
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + line + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	/**
	 * Returns true if the specified url differs from the last bad one.
	 */
	private boolean isNewHtml(String url)
	{
		// A null url counts as not new, so a live stream without a uri goes straight to
		// showTrackInfo with empty info.
		boolean newHtml = ((url != null) && !url.equals(lastBadHtml));
		return newHtml;
	}
	private void setTrackTitle(String title)
	{
		// The text is recorded even when the view is missing, so saved state and the stop logic
		// see the latest value.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	private void setTimeText(String time)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(time);
		}
	}
	private void showToast(String msg)
	{
		// Null or empty messages are ignored.
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}
}
