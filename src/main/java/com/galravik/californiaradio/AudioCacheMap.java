/*
 * Keeps per-uri download records in insertion order, bounds their number, and deletes the files of
 * records that fall out. Every change goes through item(), which creates a missing record and
 * evicts at once, so any setter can shrink the map. A map is persisted by Java serialization as a
 * whole. The listeners are transient, so a map from readFrom has none until a caller sets them.
 */
package com.galravik.californiaradio;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache in memory: uri to CacheItem, at most maxSize entries; adding one more drops
 * the oldest entry and deletes its file. A cache file holds one serialised map (writeTo/readFrom),
 * which AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater share. The methods are
 * synchronized because the saver writes a map on its own thread.
 */
public class AudioCacheMap implements Serializable {
	private static final long serialVersionUID = 1L;

	public interface DeleteCallback {
		void onFileDeleted(String uri, String path, boolean success);
	}

	public static final AudioCacheMap emptyCache =
			new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

	/**
	 * The folder of the downloaded files, under the app's cache directory. The map has no Context,
	 * so AudioCacheService sets it in onCreate.
	 */
	static String directory = "";

	private final int maxSize;
	/**
	 * Insertion order is eviction order: the first entry is the oldest, and putting an existing
	 * uri again keeps its place.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * Transient, so not written by writeTo and null after readFrom.
	 */
	public transient StatusCallback statusListener;
	public transient DeleteCallback deleteCallback;

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	static AudioCacheMap readFrom(InputStream in) throws IOException, ClassNotFoundException {
		// Reads exactly one object. A stream holding any other type fails with ClassCastException.
		return (AudioCacheMap) new ObjectInputStream(in).readObject();
	}

	void writeTo(OutputStream out) throws IOException {
		ObjectOutputStream stream = new ObjectOutputStream(out);
		// The lock covers the object graph, so concurrent setters cannot change items mid-write;
		// the stream header is written before it.
		synchronized (this) {
			stream.writeObject(this);
		}
		stream.flush();
	}

	/**
	 * The entries of other replace this map's entries of the same uri.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// Existing uris keep their position and new ones go to the end. For example, with
			// maxSize 3, {a, b} merged with {b, c, d} becomes {a, b, c, d}, and then evict drops
			// a.
			items.putAll(other.items);
		}
		evict();
	}

	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public synchronized void setStatusAndProgress(String uri, int progress, CacheItem.CacheState status) {
		item(uri).progress = progress;
		setStatus(uri, status);
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState status) {
		item(uri).state = status;
		if (statusListener != null) {
			statusListener.onStatusChanged(uri, status);
		}
	}

	public synchronized void setFlag(String uri, boolean value) {
		item(uri).flagged = value;
	}

	/**
	 * The item keeps the file's name; getFilePath finds it in getDirectory().
	 */
	public synchronized void setPath(String uri, String path) {
		// Only the name is stored; getFilePath later resolves it against directory.
		item(uri).fileName = new File(path).getName();
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		// True only once flagged. An entry still downloading is available but not cached.
		return item != null && item.flagged;
	}

	public synchronized boolean isAvailable(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * The full path of a uri's file, or of a file name as CacheItem.fileName holds it; "" when
	 * there is none.
	 */
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		// A key without an entry is taken as a file name itself, so passing a stored fileName also
		// works.
		return resolve(item != null ? item.fileName : key);
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A path in getDirectory() that no file has yet, named after the uri's last segment.
	 */
	public synchronized String generatePath(String uri) {
		String segment = Uri.parse(uri).getLastPathSegment();
		// The name is the uri's hash in hex, an underscore, and the last segment with every
		// character other than letters, digits, underscore, dot and dash replaced. Segment "my
		// song.mp3" gives "<hash>_my_song.mp3".
		String name = Integer.toHexString(uri.hashCode()) + "_" +
				(segment != null ? segment.replaceAll("[^\\w.-]", "_") : "");
		File file = new File(directory, name);
		// Tries the prefixes 1_, 2_, … until no file exists. Nothing is created here, so two calls
		// made before either file is written return the same path.
		for (int n = 1; file.exists(); n++) {
			file = new File(directory, n + "_" + name);
		}
		return file.getPath();
	}

	public synchronized CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri reads as the empty item rather than null, and no entry is added.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized String getItemFileName(String uri) {
		return getItem(uri).fileName;
	}

	/**
	 * The only place where records are created. A new record is added last and can push out the
	 * oldest.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
			evict();
		}
		return item;
	}

	private static String resolve(String fileName) {
		// A null or empty file name gives "" instead of the directory itself.
		return fileName == null || fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
	}

	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
		// Drops the oldest entries until the size fits. With maxSize 2 holding a and b, adding c
		// removes a. With maxSize 0, even the new entry goes.
		while (items.size() > maxSize && oldest.hasNext()) {
			Map.Entry<String, CacheItem> entry = oldest.next();
			oldest.remove();
			final String uri = entry.getKey();
			final String path = resolve(entry.getValue().fileName);
			// Only an existing file is handed to FileDeleteTask; the entry leaves the map either
			// way.
			if (!path.isEmpty() && new File(path).exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
					@Override
					public void onDeleteResult(boolean result) {
						// deleteCallback is read when the result arrives, not when the eviction
						// happened.
						if (deleteCallback != null) {
							deleteCallback.onFileDeleted(uri, path, result);
						}
					}
				}).execute(path);
			}
		}
	}
}
