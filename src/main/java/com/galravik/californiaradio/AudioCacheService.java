/*
 * Runs the app's audio download cache as an Android service: it keeps one active AudioCacheMap
 * tied to a cache file name, and hands downloads, cache loads, cache saves and post-download
 * updates to the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services.
 * Their results come back as local broadcasts caught by four inner receivers, which update the
 * active map and re-announce each outcome as an AudioCache broadcast for the rest of the app. A
 * static registry maps cache file names to maps, so a map built or loaded under one name can be
 * found again when that name becomes active. State shared between calls includes the in-flight
 * load and save names, the set of pending download URIs, and a count of running downloads that
 * keeps the service in foreground with a progress notification. onCreate, which Android runs
 * first, sets up the broadcast manager, notification channel and receivers that the other methods
 * rely on.
 */
package com.galravik.californiaradio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so entries outlive a single service instance; created lazily by registerCache and
	 * null until the first registration.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * Capacity handed to every AudioCacheMap this service constructs.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Counts one more running download, then posts the notification under one fixed id, so each
	 * further download updates the notification already shown instead of adding another.
	 */
	private void showForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Adds, replaces or, when cache is null, removes the entry for fileName; null or empty names
	 * are ignored, which also keeps null keys away from the ConcurrentHashMap, which does not
	 * accept them.
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		if (fileName != null && !fileName.isEmpty()) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(fileName, cache);
				} else {
					cacheRegistry.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when nothing is
	 * registered under that name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		return fileName != null && !fileName.isEmpty() && cacheRegistry != null ?
				cacheRegistry.get(fileName) : null;
	}

	/**
	 * Records in private preferences, under the key notfound_ plus the name, that fileName has no
	 * mergeable cache file left; mergeAndDelete reads this flag and skips such names. apply()
	 * updates the in-memory preferences at once and writes to disk in the background.
	 */
	private static void markNotFound(Context cx, String fileName) {
		if (fileName != null && !fileName.isEmpty()) {
			SharedPreferences preferences = cx.getSharedPreferences(
					PREFERENCES_NAMESPACE, MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean(PREFERENCES_NOTFOUND_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts an AudioCacheSaver for the map unless a save of the same name is already in flight;
	 * savingFileName stays set until the saver's SAVED, CANCELLED or ERROR broadcast clears it.
	 * The map is registered first so getCache finds it by that name, and savingStartTime becomes
	 * lastSavedTime once the save succeeds.
	 */
	private void startSaving(String fileName, AudioCacheMap cache) {
		if (fileName != null && !fileName.isEmpty() && cache != null &&
				!fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, cache);
			intent.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
			savingFileName = fileName;
			savingStartTime = System.currentTimeMillis();
			// On API 26 and later this uses startForegroundService, on older versions plain
			// startService.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes fileName the active cache. With no registered map it builds an empty one, registers it
	 * and asks the loader to fill it, dropping the old map without merging. With a registered map
	 * it adopts that map, first merging the current entries into it if merge is set and it is a
	 * different object. Example: when the loader's LOADED reply calls this with merge true, a
	 * fresh map the loader registered receives the entries set while loading, while a registry
	 * still holding the current map merges nothing.
	 */
	private void switchCache(String fileName, boolean merge) {
		AudioCacheMap newCache = getCache(fileName);
		if (newCache == null) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = this.statusListener;
			registerCache(fileName, currentCache);
			loadCache(fileName);
		} else {
			// Listeners are reattached because a registered map may still carry the null listeners
			// left on it by onDestroy.
			newCache.deleteCallback = deleteListener;
			newCache.statusListener = this.statusListener;
			if (merge && currentCache != null && newCache != currentCache) {
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentFileName = fileName;
	}

	/**
	 * Starts a save of the active map under currentFileName only when a status changed after the
	 * last confirmed save start; startSaving ignores an empty name.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long currentTime = System.currentTimeMillis();
			startSaving(currentFileName, currentCache);
		}
	}

	/**
	 * Announces a cache hit so listeners can use the existing file at filePath without waiting for
	 * a download.
	 */
	private void broadcastAlreadyInCache(String uri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
		intent.putExtra("com.galravik.californiaradio.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Preferences file and key prefix for the not-found flags written by markNotFound and read by
	 * mergeAndDelete.
	 */
	private static final String PREFERENCES_NAMESPACE = "AudioCacheService";
	private static final String PREFERENCES_NOTFOUND_PREFIX = "notfound_";

	/**
	 * Name of the cache file the active map belongs to; empty until setActiveFile is first called.
	 * Download and cancel intents carry it so the replies can be matched back to this file.
	 */
	private String currentFileName = "";
	/**
	 * Name of a cache file to load once the running save ends; loadCache and the saver receiver
	 * clear it.
	 */
	private String pendingFileName = "";
	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through it, so they
	 * stay inside the app's process.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * URIs whose downloads this service tracks; null when empty, which isPendingDownload treats as
	 * nothing pending.
	 */
	private Set<String> pendingDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Optional extra receiver of status changes; statusListener forwards to it when it is not
	 * null.
	 */
	private StatusCallback externalListener;

	/**
	 * Millisecond timestamps compared by hasUnsavedChanges.
	 */
	private long lastModifiedTime;
	private long lastSavedTime;
	/**
	 * Names of the cache file being loaded or saved, used to reject a duplicate request and to
	 * ignore loader or saver replies for other names; empty when nothing is in flight.
	 */
	private String loadingFileName;
	private String savingFileName;
	/**
	 * Wall-clock time the running save started.
	 */
	private long savingStartTime;
	/**
	 * Given to every map, so each finished delete becomes a DELETED broadcast, or an ERROR
	 * broadcast carrying the localised failure text with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onFileDeleted(String uri, String path, boolean success) {
			if (success) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Field initialisers run in textual order, so deleteListener is already set here but
	 * statusListener is not, which is why onCreate attaches it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Attached to the active map; each status change stamps lastModifiedTime, making
	 * hasUnsavedChanges true until a later save is confirmed, and is broadcast as STATUS_CHANGE
	 * with the state name and key.
	 */
	private StatusCallback statusListener = new StatusCallback() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState status) {
			lastModifiedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.galravik.californiaradio.extra.STATUS", status.name());
			intent.putExtra("com.galravik.californiaradio.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Downloads counted as running; foreground mode and the notification last while it is above
	 * zero.
	 */
	private int activeDownloads;

	/**
	 * Builds the shared notification once, on the audio_cache channel created in onCreate; it is
	 * ongoing and alerts only on first post, so frequent progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set lazily; adding a URI already present changes nothing.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Always saves the active map, under whichever name is given.
	 */
	private void saveCache(String fileName) {
		startSaving(fileName, currentCache);
	}

	/**
	 * Starts an AudioCacheLoader for fileName unless a load of that name is already in flight; the
	 * reply arrives in AudioCacheLoaderReceiver, which clears loadingFileName. A waiting request
	 * for the same name is satisfied by this call and cleared.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && !fileName.isEmpty() && !fileName.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * These setters do nothing after onDestroy has cleared currentCache.
	 */
	public final void setItemProgress(String uri, int progress) {
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	public final void setItemStatusAndProgress(String uri, int progress,
			CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatusAndProgress(uri, progress, status);
		}
	}

	public final void setItemStatus(String uri, CacheItem.CacheState status) {
		if (currentCache != null) {
			currentCache.setStatus(uri, status);
		}
	}

	/**
	 * Carries the source URI and the local file path to listeners.
	 */
	final void broadcastDownloaded(String uri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
		intent.putExtra("com.galravik.californiaradio.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String uri, boolean value) {
		if (currentCache != null) {
			currentCache.setFlag(uri, value);
		}
	}

	/**
	 * Returns true if a download was already pending, is started now, or is unnecessary because
	 * the file is on disk; false for an empty URI, no active map, or when CachePreferences forbids
	 * it.
	 */
	public final boolean downloadItem(String uri, boolean overwrite, boolean immediate,
			PendingIntent autoPlayCallback) {
		if (isPendingDownload(uri)) {
			return true;
		}

		if (currentCache == null || uri == null || uri.isEmpty()) {
			return false;
		}

		String filePath;
		// filePath is assigned inside the condition only when the first two tests fail; the else
		// branch runs only after all three tests ran, so filePath is set there, and the download
		// branch assigns it again.
		if (overwrite || !currentCache.isCached(uri) ||
				!(new File(filePath = currentCache.getFilePath(uri))).exists()) {
			// Not on disk, or overwrite requested
			if (CachePreferences.isAllowed()) {
				// QUEUED is set before the intent is sent, so a cancelDownload made before the
				// downloader replies still finds the item cancellable.
				currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
				// mkdirs also creates missing parents; its false result when the directory already
				// exists is ignored.
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				// The path is generated and stored before the intent is built, so TO_PATH below
				// reads the stored value.
				filePath = currentCache.generatePath(uri);
				currentCache.setPath(uri, filePath);
				Intent download = new Intent(this, FileDownloader.class);
				download.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
				download.putExtra("com.galravik.californiaradio.extra.TO_PATH", currentCache.getFilePath(uri));
				download.putExtra("com.galravik.californiaradio.extra.ACCEPT_HEADER", "audio/*");
				download.putExtra("com.galravik.californiaradio.extra.AUTOPLAY", immediate);
				// Lets the download's broadcasts be matched to this cache file even if another
				// file becomes active meanwhile.
				download.putExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
				download.putExtra("com.galravik.californiaradio.extra.TIMESTAMP", System.currentTimeMillis());
				boolean autoplay = autoPlayCallback != null;
				if (autoplay) {
					download.putExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT", autoPlayCallback);
				}
				boolean overWriteExisting = false;
				download.putExtra("com.galravik.californiaradio.extra.OVERWRITE", overWriteExisting);
				ArrayList<String> blockedMimes = new ArrayList<>();
				blockedMimes.add("text/html");
				download.putStringArrayListExtra("com.galravik.californiaradio.extra.UNACCEPTABLE_MIME_TYPES", blockedMimes);
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				// Every download started here adds one to activeDownloads. The DOWNLOADED,
				// CANCELLED and ERROR handlers remove one, and foreground mode ends once the count
				// reaches zero.
				showForegroundNotification(notification);
				startService(download);
				// Recorded as pending, so a repeated call for the same URI returns true early
				// instead of starting a second download.
				addPendingDownload(uri);
				return true;
			} else {
				return false;
			}
		} else {
			// The file is already present: no download starts and the running count is unchanged.
			currentCache.setStatus(uri, CacheItem.CacheState.READY);
			broadcastAlreadyInCache(uri, filePath);
			return true;
		}
	}

	public final String getCacheDirectory() {
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted(String uri, String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
		intent.putExtra("com.galravik.californiaradio.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read fileName, merge it into the active map and delete it, unless it is
	 * the active file or was earlier marked as not found; the work finishes in
	 * AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(String fileName) {
		if (!fileName.isEmpty()) {
			boolean fileNotFound = false;
			if (!fileName.isEmpty()) {
				SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAMESPACE, MODE_PRIVATE);
				if (preferences != null) {
					fileNotFound = preferences.getBoolean(PREFERENCES_NOTFOUND_PREFIX + fileName, false);
				}
			}
			if (!fileNotFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
				intent.putExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The FILE extra holds the item's URI here, not a cache file name.
	 */
	final void broadcastErrorMessage(String uri, String error) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.galravik.californiaradio.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Switching from one named file registers and saves the current map first, then switches
	 * without merging, so each file keeps its own entries. Example: with currentFileName "a",
	 * setActiveFile("b") starts a save of a and then looks up or loads b. From no active file, the
	 * entries gathered so far are merged into b's registered map if one exists.
	 */
	public final void setActiveFile(String fileName) {
		if (!fileName.isEmpty()) {
			if (currentCache != null) {
				if (fileName.equals(currentFileName)) {
					// Nothing to do!
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					// No active file yet: merge the current entries into the new cache
					switchCache(fileName, true);
					return;
				}
				// Save the current first
				registerCache(currentFileName, currentCache);
				saveCache(currentFileName);
			}
			// Also reached when currentCache is null, after onDestroy.
			switchCache(fileName, false);
		}
	}

	/**
	 * False when the set is null, which the receivers make it whenever it empties.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public final boolean startDownload(String uri) {
		return downloadItem(uri, false, false, null);
	}

	/**
	 * Only queued or downloading items are cancelled; the downloader's CANCELLED broadcast later
	 * sets the state and lowers the running count.
	 */
	public final void cancelDownload(String uri) {
		if (currentCache != null && uri != null && !uri.isEmpty()) {
			CacheItem.CacheState status = currentCache.getStatus(uri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent download = new Intent("com.galravik.californiaradio.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				download.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
				long time = System.currentTimeMillis();
				download.putExtra("com.galravik.californiaradio.extra.TIMESTAMP", time);
				download.putExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(download);
			}
		}
	}

	/**
	 * Returns true once the request is accepted, before the delete finishes; the outcome arrives
	 * as a DELETED or ERROR broadcast. A file already missing is treated as deleted and sends no
	 * broadcast.
	 */
	public final boolean deleteItem(String uri) {
		if (currentCache != null && uri != null && !uri.isEmpty() &&
				CachePreferences.isAllowed() && currentCache.isCached(uri)) {
			final String filePath = currentCache.getFilePath(uri);
			if (filePath != null && !filePath.isEmpty()) {
				if (!(new File(filePath)).exists()) {
					// Translate to already deleted
					currentCache.setFlag(uri, false);
					currentCache.setStatus(uri, CacheItem.CacheState.READY);
				} else {
					// The callback updates currentCache when it runs, after the delete completes.
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onDeleteResult(boolean deleteSucceeded) {
							if (deleteSucceeded) {
								currentCache.setFlag(uri, false);
								currentCache.setStatus(uri, CacheItem.CacheState.READY);
								broadcastDeleted(uri, filePath);
							} else {
								broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file,
										filePath));
							}
						}
					}).execute(filePath);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * After onDestroy these getters return neutral values: an empty item, false, or an empty
	 * string.
	 */
	public final CacheItem getItem(String uri) {
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean isAvailable(String uri) {
		if (currentCache != null) {
			return currentCache.isAvailable(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (currentCache != null) {
			return currentCache.isCached(uri);
		}
		return false;
	}

	public final String getFilePath(String uri) {
		if (currentCache != null) {
			return currentCache.getFilePath(uri);
		}
		return "";
	}

	public final String getItemFileName(String uri) {
		if (currentCache != null) {
			return currentCache.getItemFileName(uri);
		}
		return "";
	}

	/**
	 * The name goes under FILENAME; broadcastCancelled below does the same.
	 */
	final void broadcastLoaded(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FILENAME", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String uri) {
		Intent intent = new Intent();
		intent.setAction("com.galravik.californiaradio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galravik.californiaradio.extra.FILENAME", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast is sent or receiver registered below.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The maps have no Context: downloaded files go to "audio" in the app's cache directory.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; the id must match the one used by
		// getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache",
					channelName,
					NotificationManager.IMPORTANCE_LOW);
			// Low importance, hidden on the lock screen, and no badge, lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map made by the field initialiser is kept; a null or the shared emptyCache is
		// replaced, so the service does not keep the shared emptyCache as its active map.
		if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentCache.statusListener = this.statusListener;
		// Each receiver is registered once, guarded by its field, and unregistered in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galravik.californiaradio.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galravik.californiaradio.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galravik.californiaradio.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galravik.californiaradio.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galravik.californiaradio.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galravik.californiaradio.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galravik.californiaradio.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galravik.californiaradio.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh receiver starts with no save in flight; the loader receiver below does
				// the same for loads.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galravik.californiaradio.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galravik.californiaradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.galravik.californiaradio.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galravik.californiaradio.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galravik.californiaradio.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.galravik.californiaradio.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.galravik.californiaradio.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save starts after the receivers are gone, so its SAVED reply no longer updates
		// this instance.
		saveIfChanged();
		// The map may stay in the static registry; dropping its listeners stops it from calling
		// into this destroyed service.
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Unknown actions fall through to START and do nothing; SET_ITEM is accepted but ignored.
		switch (intent.getAction()) {
			default:
			case "com.galravik.californiaradio.AudioCache.action.START":
				break;
			case "com.galravik.californiaradio.AudioCache.action.SAVE_CACHE":
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				// A missing or empty FILENAME falls back to the active file name.
				if ((fileName == null || fileName.isEmpty()) && currentFileName != null &&
						currentFileName.length() > 0) {
					fileName = currentFileName;
				}
				// ONLY_IF_CHANGED skips the save when no status changed since the last confirmed
				// save start.
				boolean onlyIfChanged = intent.getBooleanExtra("com.galravik.californiaradio.extra.ONLY_IF_CHANGED", false);
				if (onlyIfChanged) {
					if (hasUnsavedChanges()) {
						saveCache(fileName);
					}
				} else {
					saveCache(fileName);
				}
				break;
			case "com.galravik.californiaradio.AudioCache.action.LOAD_CACHE":
				fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				if ((fileName == null || fileName.isEmpty()) && currentFileName != null &&
						currentFileName.length() > 0) {
					fileName = currentFileName;
				}
				loadCache(fileName);
				break;
			case "com.galravik.californiaradio.AudioCache.action.SET_ITEM":
				break;
			case "com.galravik.californiaradio.AudioCache.action.DOWNLOAD":
				// Maps the intent extras onto downloadItem; its return value is not reported
				// anywhere.
				PendingIntent autoPlayCallback = intent.getParcelableExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT");
				boolean overwrite = intent.getBooleanExtra("com.galravik.californiaradio.extra.OVERWRITE", false);
				downloadItem(intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI"),
						overwrite,
						intent.getBooleanExtra("com.galravik.californiaradio.extra.AUTOPLAY", false),
						autoPlayCallback);
				break;
			case "com.galravik.californiaradio.AudioCache.action.DELETE":
				deleteItem(intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI"));
				break;
		}
		// START_NOT_STICKY means the system does not restart the service on its own after killing
		// the process.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;// Returning true makes onRebind be called when clients bind again
	}

	/**
	 * lastModifiedTime is stamped on every status change, and on every confirmed save
	 * lastSavedTime is set to the time that save started. Changes stay pending until a SAVED
	 * broadcast for savingFileName arrives.
	 */
	private boolean hasUnsavedChanges() {
		return lastModifiedTime > lastSavedTime;
	}

	/**
	 * Updates the active map only for a non-empty URI whose download belongs to the active file or
	 * that the active map reports as available; a DOWNLOADED reply for another file is also passed
	 * on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			final boolean concurrent;
			String localFilename = intent.getStringExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started while "a" was active and finishing after
			// setActiveFile("b") gives concurrent false.
			concurrent = localFilename != null && localFilename.equals(currentFileName);
			if ("com.galravik.californiaradio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (concurrent || currentCache.isAvailable(uri)) {
						String filePath = intent.getStringExtra("com.galravik.californiaradio.extra.TO_PATH");
						currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
						// Recording the URI as pending makes the later handlers treat this
						// download as tracked.
						addPendingDownload(uri);
						Intent output = new Intent();
						output.setAction("com.galravik.californiaradio.AudioCache.broadcast.DOWNLOADING");
						output.addCategory(Intent.CATEGORY_DEFAULT);
						output.putExtra("com.galravik.californiaradio.extra.FROM_URI", uri);
						output.putExtra("com.galravik.californiaradio.extra.TO_PATH", filePath);
						localBroadcastManager.sendBroadcast(output);
					}
				}

			}
			if ("com.galravik.californiaradio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (concurrent || currentCache.isAvailable(uri)) {
						String filePath = intent.getStringExtra("com.galravik.californiaradio.extra.TO_PATH");
						// The flag is set true here and cleared by deleteItem, so it follows
						// whether the file is on disk.
						currentCache.setFlag(uri, true);
						currentCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = false;
						autoplay = intent.getBooleanExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoPlayCallback =
									intent.getParcelableExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT");
							if (autoPlayCallback != null) {
								try {
									// Fires the caller's PendingIntent once the file is on disk.
									autoPlayCallback.send();
								} catch (PendingIntent.CanceledException e) {
									// The PendingIntent was cancelled; nothing to do
								}
							}
						}
						// Read before the URI leaves pendingDownloads below; reading it afterwards
						// would leave a tracked download never lowering the count.
						boolean wasVisible = concurrent || isPendingDownload(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, filePath);
						if (wasVisible) {
							activeDownloads--;
							// The count is clamped at zero; reaching it saves pending changes, and
							// stopForeground(true) also removes the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download for another cache file goes to AudioCacheUpdater with all
					// original extras plus the cache file name, key and path, so that file's
					// stored map is updated; its reply comes to AudioCacheUpdaterReceiver.
					if (!concurrent) {
						String filePath = intent.getStringExtra("com.galravik.californiaradio.extra.TO_PATH");
						if (localFilename != null && !localFilename.isEmpty() &&
								uri != null && !uri.isEmpty() &&
								filePath != null && !filePath.isEmpty()) {
							Intent invokeUpdaterIntent =
									new Intent("com.galravik.californiaradio.AudioCacheUpdater.action.SET_DOWNLOADED",
											null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								invokeUpdaterIntent.putExtras(intent.getExtras());
							}
							invokeUpdaterIntent.putExtra("com.galravik.californiaradio.extra.AUDIO_CACHE_FILENAME", localFilename);
							invokeUpdaterIntent.putExtra("com.galravik.californiaradio.extra.KEY", uri);
							invokeUpdaterIntent.putExtra("com.galravik.californiaradio.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, invokeUpdaterIntent);
						}
					}
				}
			}
			if ("com.galravik.californiaradio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (concurrent || currentCache.isAvailable(uri)) {
						long byteCount = intent.getLongExtra("com.galravik.californiaradio.extra.PROGRESS_BYTES", 0);
						long contentLength = intent.getLongExtra("com.galravik.californiaradio.extra.TOTAL_BYTES", 0);
						String filePath = intent.getStringExtra("com.galravik.californiaradio.extra.TO_PATH");
						// Shows only the last path segment: "/cache/audio/song.mp3" gives
						// "song.mp3"; a path with only backslashes is split on those, and a path
						// with neither is shown whole.
						int last = filePath != null ? filePath.lastIndexOf('/') : -1;
						if (last < 0 && filePath != null) {
							last = filePath.lastIndexOf('\\');
						}
						String fileName = last >= 0 ? filePath.substring(last + 1)
								: filePath != null ? filePath : "";
						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) contentLength, (int) byteCount, false)
								.build();
						// Reuses the foreground notification id, so the progress replaces the
						// notification posted by downloadItem.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.galravik.californiaradio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (concurrent || currentCache.isAvailable(uri)) {
						currentCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
						// Only tracked downloads lower the count, and each only once, because the
						// URI leaves the pending set in the same step.
						boolean wasVisible = concurrent || isPendingDownload(uri);
						if (wasVisible) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.galravik.californiaradio.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (concurrent || currentCache.isAvailable(uri)) {
						currentCache.setStatus(uri, CacheItem.CacheState.ERROR);
						// Uses the downloader's message when present, otherwise sends a generic
						// ERROR.
						String error = intent.getStringExtra("com.galravik.californiaradio.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							broadcastErrorMessage(uri, error);
						} else {
							broadcastError();
						}
						boolean wasVisible = concurrent || isPendingDownload(uri);
						if (wasVisible) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads finished under another cache file. It
	 * changes no item state in the active map; it only fires autoplay, sends DOWNLOADED, and
	 * releases the pending entry and running count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.californiaradio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String filePath = intent.getStringExtra("com.galravik.californiaradio.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.galravik.californiaradio.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoPlayCallback =
								intent.getParcelableExtra("com.galravik.californiaradio.extra.AUTOPLAY_INTENT");
						if (autoPlayCallback != null) {
							try {
								autoPlayCallback.send();
							} catch (PendingIntent.CanceledException e) {
								// The PendingIntent was cancelled; nothing to do
							}
						}
					}
					// If FileDownloaderReceiver already removed the URI from the pending set, only
					// the broadcast is sent, so one download never lowers the count twice.
					boolean wasVisible = isPendingDownload(uri);
					if (wasVisible) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uri, filePath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, filePath);
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// Cancelled or failed updates only release a tracked download; nothing is
					// broadcast.
					boolean wasVisible = isPendingDownload(uri);
					if (wasVisible) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.galravik.californiaradio.extra.KEY");
				if (uri != null && uri.length() > 0) {
					boolean wasVisible = isPendingDownload(uri);
					if (wasVisible) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader replies for both plain loads and merge-and-delete loads, told apart
	 * by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.californiaradio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							// The map registered under fileName takes in the current entries and
							// becomes the active map under currentFileName; the source file is
							// then deleted, marked not found and removed from the registry, so it
							// is merged at most once.
							AudioCacheMap from = getCache(fileName);
							// Nothing happens when no map is registered under fileName.
							if (from != null) {
								from.deleteCallback = deleteListener;
								from.statusListener = statusListener;
								if (from != currentCache && currentCache != null) {
									from.mergeFrom(currentCache);
								}
								currentCache = from;
								registerCache(currentFileName, currentCache);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the delete result is ignored.
								File source = getFileStreamPath(fileName);
								final String sourcePath = source.getAbsolutePath();
								if (source.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
										@Override
										public void onDeleteResult(boolean result) {// NOP
										}
									}).execute(sourcePath);
								}
								markNotFound(AudioCacheService.this, fileName);
								if (cacheRegistry != null) {
									cacheRegistry.remove(fileName);
								}
								// Stamping the modification time makes hasUnsavedChanges true, so
								// the merged entries are saved later.
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						// A plain load is applied only while its file is still the active one; a
						// load for a file since replaced is ignored.
						if (fileName.equals(currentFileName)) {
							// merge true keeps the entries set while the load ran.
							switchCache(fileName, true);
							if (fileName.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastModifiedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				// Replies for names other than the load in flight are ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.galravik.californiaradio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE", false);
				// For merge-and-delete a missing file is recorded so mergeAndDelete never asks for
				// it again; for a plain load it is reported as an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.galravik.californiaradio.extra.MERGE_AND_DELETE", false);
				// Errors during merge-and-delete are not reported.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies for the save in flight; any reply that ends the save also
	 * starts a load that was waiting for it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galravik.californiaradio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals(savingFileName)) {
						// Example: a save starts at 1000, a status changes at 1200, SAVED arrives
						// at 1500; lastSavedTime becomes 1000, below lastModifiedTime 1200, so
						// hasUnsavedChanges stays true.
						lastSavedTime = savingStartTime;
						Intent response = new Intent();
						response.setAction("com.galravik.californiaradio.AudioCache.broadcast.SAVED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("com.galravik.californiaradio.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(response);
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0) {
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled or failed save leaves lastSavedTime as it was, so the changes still
				// count as unsaved.
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.galravik.californiaradio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.galravik.californiaradio.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}
}
