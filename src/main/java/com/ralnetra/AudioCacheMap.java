/*
 * Keeps the cache's entries in an access-ordered LinkedHashMap capped at maxSize. When an entry is
 * evicted, its downloaded file is deleted from the shared download folder and entryListener is
 * told. The accessors lock on this map; reading a missing key returns a new empty CacheItem
 * without storing it, while the setters create the entry. Entries go to disk and come back as a
 * JSON array of objects with key, status, progress, downloaded and fileName, and mergeFrom copies
 * another map through that same form.
 */
package com.ralnetra;

import android.os.Environment;

import com.ralnetra.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's entries, URL key to CacheItem, least recently used first. Past maxSize entries the
 * least recently used one is dropped and its downloaded file deleted. Every status change is told
 * to statusListener.
 */
public class AudioCacheMap {
	/**
	 * With capacity zero, each put is evicted by removeEldestEntry straight away, so this map
	 * never keeps an entry.
	 */
	public static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

	/**
	 * Called by setStatus after its lock is released; may be null.
	 */
	public StatusListener statusListener;
	/**
	 * Told of each file deletion on eviction, with whether the delete succeeded; may be null.
	 */
	public EntryListener entryListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, final EntryListener entryListener) {
		this.entryListener = entryListener;
		// The true argument orders iteration by access, so get and put move a key to the end.
		// getItem, getStatus, isDownloaded and getPath therefore count as use, while contains
		// (containsKey) does not.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Runs after every insertion and drops at most one entry. Example: with maxSize 3,
				// adding a fourth key makes size() 4, so the least recently used entry goes.
				if (size() <= maxSize) {
					return false;
				}
				// Only downloaded entries have a file; the path is built the same way getPath
				// builds it.
				if (eldest.getValue().downloaded) {
					final String path = getDirectory() + "/" + eldest.getValue().fileName;
					// File.delete returns false instead of throwing, for example when the file is
					// already gone; the entry is removed either way.
					final boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.entryListener != null) {
						AudioCacheMap.this.entryListener.onFileDeleted(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * The download folder on external storage.
	 */
	public String getDirectory() {
		// Recomputed on every call from the public Downloads directory, so every map uses the same
		// folder.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "audio_cache").getPath();
	}

	/**
	 * A new unique name on each call.
	 */
	public String generateFileName(final String url) {
		return UUID.randomUUID().toString();
	}

	/**
	 * Unlike getItem, this stores the empty item for a new key, and that put can evict the least
	 * recently used entry. Every caller holds this map's lock.
	 */
	private CacheItem itemFor(final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setFileName(final String key, final String fileName) {
		itemFor(key).fileName = fileName;
	}

	public synchronized String getFileName(final String key) {
		return getItem(key).fileName;
	}

	public synchronized String getPath(final String key) {
		final String fileName = getFileName(key);
		// An empty fileName gives "" rather than the directory followed by a slash.
		return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
	}

	public synchronized boolean contains(final String key) {
		return items.containsKey(key);
	}

	/**
	 * The empty item for a missing key is not stored, so changes made to it are not kept; use the
	 * setters to create entries.
	 */
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(final String key) {
		return getItem(key).status;
	}

	public synchronized boolean isDownloaded(final String key) {
		return getItem(key).downloaded;
	}

	public void setStatus(final String key, final CacheStatus status) {
		synchronized (this) {
			itemFor(key).status = status;
		}
		// Notified after the lock is released, so the listener does not run while this map is
		// locked.
		if (statusListener != null) statusListener.onStatusChanged(key, status);
	}

	public synchronized void setProgress(final String key, final int progress) {
		itemFor(key).progress = progress;
	}

	/**
	 * The two updates are not atomic: another thread can see the new progress before the status
	 * changes.
	 */
	public void setProgressAndStatus(final String key, final int progress, final CacheStatus status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	public synchronized void setFlag(final String key, final boolean flag) {
		itemFor(key).downloaded = flag;
	}

	/**
	 * Takes the other map's entries this one lacks, and its downloaded ones where this one's are
	 * not.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		// Snapshots other's entries under other's lock, then takes this map's lock, so the two
		// locks are never held together.
		final JSONArray entries = other.toJson();
		synchronized (this) {
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.optJSONObject(i);
				final String key = entry.optString("key");
				// Example: if this map has K not downloaded and other has K downloaded, other's
				// copy replaces it. If this map's K is already downloaded, it keeps its own copy.
				// New keys can evict the least recently used entries.
				if (!items.containsKey(key) || (!items.get(key).downloaded && entry.optBoolean("downloaded"))) {
					items.put(key, itemFrom(entry));
				}
			}
		}
	}

	/**
	 * Iterating entrySet does not change access order, so entries come out least recently used
	 * first. A JSONException is rethrown unchecked so callers need not declare it.
	 */
	private synchronized JSONArray toJson() {
		final JSONArray entries = new JSONArray();
		try {
			for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				entries.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
						.put("progress", item.progress).put("downloaded", item.downloaded)
						.put("fileName", item.fileName));
			}
		} catch (final JSONException exception) {
			throw new IllegalStateException(exception);
		}
		return entries;
	}

	private static CacheItem itemFrom(final JSONObject entry) {
		final CacheItem item = CacheItem.empty();
		// A missing status defaults to READY. An unknown name makes valueOf throw
		// IllegalArgumentException, which load turns into IOException.
		item.status = CacheStatus.valueOf(entry.optString("status", CacheStatus.READY.name()));
		item.progress = entry.optInt("progress");
		item.downloaded = entry.optBoolean("downloaded");
		item.fileName = entry.optString("fileName", "");
		return item;
	}

	/**
	 * Writes the entries to a cache file, least recently used first.
	 */
	public void save(final File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		try {
			out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a cache file into a new map; FileNotFoundException when there is none.
	 */
	public static AudioCacheMap load(final File file) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try {
			// A missing file throws FileNotFoundException, which passes through as is because only
			// JSON and argument errors are wrapped.
			final JSONArray entries = new JSONArray(Playlist.PlaylistLoader.readAll(new FileInputStream(file)));
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.getJSONObject(i);
				// getJSONObject and getString fail on a missing key, and the failure becomes an
				// IOException. Entries are put in file order, so if the file holds more than the
				// default size, the earliest ones are evicted and their downloaded files deleted.
				map.items.put(entry.getString("key"), itemFrom(entry));
			}
		} catch (final JSONException | IllegalArgumentException exception) {
			throw new IOException(exception);
		}
		return map;
	}

	public interface EntryListener {
		/**
		 * deleted is File.delete's result for the evicted entry's path.
		 */
		void onFileDeleted(String key, String path, boolean deleted);
	}
}
