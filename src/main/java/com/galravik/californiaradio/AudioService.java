/*
 * Plays one playlist with a single MediaPlayer at a time: play() builds a fresh player per track
 * and releasePlayer() frees it before the next. Commands arrive through onStartCommand on the main
 * thread. Playlists loaded on other threads are posted to that thread too, so loaders never touch
 * playlist, currentItem or the player directly. State moves from Stopped to Preparing to Playing
 * or Paused and back to Stopped, and setPlayerState broadcasts every move.
 */
package com.galravik.californiaradio;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with MediaPlayer: a stream or remote file
 * from its uri, an asset from the playlist's folder, or the cached file when the download cache
 * holds it. It is driven by the audio.action intents (START, PLAY, PAUSE, STOP, PREVIOUS, NEXT)
 * and reports through local broadcasts (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.galravik.californiaradio.audio.action.";
	private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	private static final String EXTRA_PREFIX = "com.galravik.californiaradio.extra.";
	private static final String BROADCAST_PREFIX = "com.galravik.californiaradio.broadcast.";

	/**
	 * The running service, for the static calls of the playlist managers, which come from their
	 * worker threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Not interpreted here: taken from PLAY and echoed in every STATE_CHANGED.
	 */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState playerState = PlayerState.Stopped;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set while a PLAY waits for its playlist to be loaded: the loaded playlist with this id then
	 * plays pendingIndex. Clients turn it off when they take over.
	 */
	private boolean autoStart;
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Published last, once handler and broadcastManager exist, since usePlaylist reaches the
		// handler through instance.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so playlists loaded from now on are dropped by usePlaylist.
		instance = null;
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing and just returns.
		String action = intent != null ? intent.getAction() : null;

		if (ACTION_PLAY.equals(action)) {
			// A missing PLAYER_TYPE keeps the previous value; TRACK_INDEX defaults to 0.
			playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

			// Loading is needed only when PLAY brings a load intent and either no playlist is held
			// or the id names another one. A null id with a playlist held plays from the held one.
			if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
				// the playlist manager loads the playlist and hands it over through
				// onPlaylistLoaded, which then plays the track
				stop();
				// Clearing the playlist is what lets adoptPlaylist recognise the awaited one.
				playlist = null;
				autoStart = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;

				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load leaves no playlist and nothing playing.
					autoStart = false;
				}
			} else if (playerState == PlayerState.Paused && playlist != null && playlist.isCurrentIndex(index)) {
				player.start();
				setPlayerState(PlayerState.Playing);
			} else
				play(index);
		} else if (ACTION_PAUSE.equals(action)) {
			// Ignored while Preparing or Stopped.
			if (playerState == PlayerState.Playing) {
				player.pause();
				setPlayerState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// previous() moves the playlist's index. If that index is not valid, play() stops
				// playback.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT moves on as an ended track does (past the end, only ALL_TRACKS starts over),
			// except that ONE_TRACK does not hold the track
			if (playlist != null)
				playNext(playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? Playlist.AdvanceReason.MANUAL : Playlist.AdvanceReason.COMPLETED);
		}

		return START_NOT_STICKY;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A following TRACK_INDEX refers to this playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	public boolean isStreaming() {
		// A cached track plays from its file, so it is not streaming even when its type is a
		// stream.
		return hasTrack() && currentItem.type.isStream() && getCachedFilePath(currentItem) == null;
	}

	public boolean hasTrack() {
		return currentItem != null && playerState != PlayerState.Stopped;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public String getNowPlayingText() {
		if (!hasTrack())
			return getString(R.string.no_track);

		// Falls back to the uri when the title is null or empty.
		return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
	}

	/**
	 * The elapsed time in ms, or -1 when there is none to show (a live stream, or nothing prepared).
	 */
	public int getPosition() {
		// Preparing also gives -1, since the position means nothing before onPrepared.
		if ((playerState == PlayerState.Playing || playerState == PlayerState.Paused) && !currentItem.type.isLiveStream())
			return player.getCurrentPosition();

		return -1;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Stops the current track and moves its position back to the start.
	 */
	public void resetPlayback() {
		stop();

		// Sent even when nothing was playing, so a shown position always returns to 0.
		Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
		broadcast(intent);
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist nothing is stored, and a playlist loaded later keeps its own mode.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL is reported when there is no playlist.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Called by the playlist managers, on their worker threads, with a freshly loaded playlist.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		usePlaylist(playlist);
	}

	/**
	 * Called by the playlist managers, on their worker threads, with the expanded playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		usePlaylist(playlist);
	}

	private static void usePlaylist(final Playlist playlist) {
		// Read once into a local, so an onDestroy on the main thread cannot null it between the
		// check and the post.
		final AudioService service = instance;

		if (service != null && playlist != null) {
			// Posted to the main looper, so adoptPlaylist runs on the same thread as the commands
			// and the player callbacks.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.adoptPlaylist(playlist);
				}
			});
		}
	}

	/**
	 * A playlist waited for by PLAY is taken and plays its track. Otherwise a copy of the held
	 * playlist replaces it when it holds the current track, which keeps its place there.
	 */
	private void adoptPlaylist(Playlist newPlaylist) {
		// Taken only while a PLAY waits (autoStart set, playlist cleared) and the ids match; a
		// null awaited id accepts any playlist. PLAY with id "p" and index 2 waits, then the
		// loaded "p" becomes the playlist and index 2 plays.
		if (autoStart && playlist == null && (pendingPlaylistId == null || pendingPlaylistId.equals(newPlaylist.id))) {
			autoStart = false;
			playlist = newPlaylist;
			play(pendingIndex);
		} else if (playlist != null && playlist != newPlaylist && playlist.isSameAs(newPlaylist)) {
			// If the current uri is at index 1 in the old copy and at index 3 in the new one, the
			// new copy's current index becomes 3. If the current track is missing from the new
			// copy, the old playlist stays.
			int index = currentItem != null ? newPlaylist.indexOfUri(currentItem.uri) : -1;

			if (currentItem == null || index != -1) {
				if (index != -1)
					newPlaylist.setCurrentIndex(index);

				playlist = newPlaylist;
			}
		}
	}

	private void play(int index) {
		// Released first, so only one player exists and the old track stops before the new one
		// loads.
		releasePlayer();

		if (playlist == null || !playlist.isValidIndex(index)) {
			// No playlist or an invalid index clears the current item and stops.
			currentItem = null;
			stop();
			return;
		}

		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);

		// Sent before the data source is set, so listeners hear of the change even when the track
		// fails to load.
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));

		try {
			setDataSource(currentItem);
			// Returns at once: onPrepared later starts playback through this thread's looper,
			// after the Preparing state below is broadcast.
			player.prepareAsync();
		} catch (IOException e) {
			// A source that cannot be read takes the same path as a player error: released,
			// Stopped, and ERROR broadcast. No NOW_PLAYING text is sent.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}

		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);

		setPlayerState(PlayerState.Preparing);
	}

	private void setDataSource(AudioItem item) throws IOException {
		String cachedPath = getCachedFilePath(item);

		// A cached copy wins over every other source.
		if (cachedPath != null) {
			player.setDataSource(cachedPath);
		} else if (item.isAsset()) {
			String folder = playlist.folder;
			// Assets sit under the playlist's folder: folder "music" and uri "a.mp3" open
			// "music/a.mp3", and with no folder the uri itself is the asset path.
			AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);

			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			} finally {
				// Closed whether or not setDataSource succeeded.
				fd.close();
			}
		} else
			player.setDataSource(item.uri);
	}

	private String getCachedFilePath(AudioItem item) {
		// Only the map of the active cache file counts, and until it is registered nothing plays
		// from the cache.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");

		// Flagged entries only, so a download still in progress is streamed instead.
		return cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : null;
	}

	/**
	 * Moves on in the playlist by its shuffle and repeat modes; past the end with repeat off,
	 * playback stops.
	 */
	private void playNext(Playlist.AdvanceReason reason) {
		// advance picks the next index from the shuffle mode, the repeat mode and the reason. An
		// invalid result means the end was passed.
		playlist.advance(reason);

		if (playlist.isValidIndex(playlist.getCurrentIndex()))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	private void stop() {
		releasePlayer();

		// STATE_CHANGED is sent only on a real change. currentItem is kept, but hasTrack turns
		// false.
		if (playerState != PlayerState.Stopped)
			setPlayerState(PlayerState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts playing at once; there is no separate play step after preparing.
		mp.start();
		setPlayerState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Without a playlist there is no next track to move to.
		if (playlist != null)
			playNext(Playlist.AdvanceReason.COMPLETED);
		else
			stop();
	}

	/**
	 * A track that cannot be prepared or played stops playback and is reported as ERROR.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The title is taken before release, and is empty when there is no current item.
		String title = currentItem != null ? currentItem.title : "";

		releasePlayer();
		// Set even when already Stopped, so STATE_CHANGED is sent every time.
		setPlayerState(PlayerState.Stopped);

		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
		broadcast(intent);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setPlayerState(PlayerState state) {
		playerState = state;

		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		// The state goes out as its enum name, for example "Playing".
		intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
		intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast of this service carries CATEGORY_DEFAULT, so a receiver's filter must
		// include it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
