/*
 * Keeps a persistent cache of downloaded audio files, one map of entries per named cache file, and
 * drives helper services that download, load, save and update those maps. Requests arrive as start
 * commands or direct calls. Each helper reports back by local broadcast to one of four inner
 * receivers registered in onCreate. Those receivers update entry status, track pending downloads
 * and the foreground count, and re-announce results under AudioCache broadcast actions. The
 * current map and currentFileName are shared by every path. loadingFile and pendingSaveFile hold
 * back a second load or save of the same name, and lastChangeTime against lastSaveTime decides
 * whether a save is needed.
 */
package com.ralnetra;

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

import com.ralnetra.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h3>Audio Manager</h3>
 * <p>
 * A service that downloads audio files and keeps track of them in a persistent cache.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static, so it outlives any one service instance. putCache creates it as a ConcurrentHashMap
	 * on the first non-empty name; until then getCache returns null. Keys are cache file names.
	 */
	private static Map<String, AudioCacheMap> caches;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private StatusListener listener;
	/**
	 * Set in onCreate. Every broadcast and receiver registration goes through it, so the broadcast
	 * helpers need onCreate to have run.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Raised once per download started by downloadFile and lowered by any finish, cancel or error
	 * handled for a pending key, with a floor of zero. For example, two downloads give 2; the
	 * first DOWNLOADED gives 1 and foreground stays; the second gives 0, which saves if changed
	 * and calls stopForeground.
	 */
	private int activeDownloads;
	/**
	 * Name of the cache file a loader was last started for. loadFile ignores a repeat request for
	 * this name until a loader result for it resets the field to "".
	 */
	private String loadingFile;
	/**
	 * Name of the cache file being saved. saveCache starts no second save for this name until the
	 * saver reports SAVED, CANCELLED or ERROR for it.
	 */
	private String pendingSaveFile;
	/**
	 * An empty name means no file has been chosen yet, which makes switchCacheFile merge the
	 * entries gathered so far into the first file chosen.
	 */
	private String currentFileName = "";
	/**
	 * A load held back until the pending save ends. The saver receiver starts it after any save
	 * result, and loadFile clears it when it starts that same name.
	 */
	private String queuedFileName = "";
	/**
	 * Any status change sets this. hasUnsavedChanges compares it with lastSaveTime, which is set
	 * only when a save completes, to the time that save started (pendingSaveTime).
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Taken when the save starts, not when it ends. A change made during the save therefore stays
	 * unsaved. For example, a save starts at 100 and a change lands at 150; SAVED sets
	 * lastSaveTime to 100, and 150 > 100 still reports unsaved changes.
	 */
	private long pendingSaveTime;

	/**
	 * The map calls this when it has tried to delete an entry's file. Success becomes a DELETED
	 * broadcast; failure becomes an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.EntryListener entryListener = new AudioCacheMap.EntryListener() {
		@Override
		public final void onFileDeleted(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built when the instance is created, before onCreate, with the default capacity. onCreate
	 * attaches the status listener to it.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), entryListener);

	/**
	 * Every status change stamps lastChangeTime, which is what makes hasUnsavedChanges true. It
	 * then re-announces the change as STATUS_CHANGE with the status name and key, and finally
	 * forwards it to the optional listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.ralnetra.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ralnetra.extra.STATUS", status.name());
			intent.putExtra("com.ralnetra.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) listener.onStatusChanged(key, status);
		}
	};

	/**
	 * URLs whose completion should lower activeDownloads. Every removal below sets the field back
	 * to null when the set empties, and addPendingDownload recreates it.
	 */
	private Set<String> pendingDownloads;

	@Override
	public IBinder onBind(final Intent intent) {
		// onUnbind returns true, so the system calls onRebind rather than onBind when a client
		// binds again.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Android O and later require a channel before notifications can be posted. Its id matches
		// the one getNotificationBuilder uses. The channel is low importance, without lights,
		// vibration or badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// onDestroy nulls the map, so a fresh one is built here when the field holds null or the
		// shared empty map.
		if (cache == null || cache == AudioCacheMap.emptyCache) {
			cache = new AudioCacheMap(defaultCacheSize(), entryListener);
		}
		// Without this, status changes in the map would neither stamp lastChangeTime nor reach any
		// broadcast.
		cache.statusListener = statusListener;
		// Each receiver is created and registered only while its field is null, so it is never
		// registered twice. Each filter lists exactly the actions its onReceive checks.
		if (downloaderReceiver == null) {
			final IntentFilter downloaderBroadcastFilter
					= new IntentFilter("com.ralnetra.FileDownloader.broadcast.DOWNLOADED");
			downloaderBroadcastFilter.addAction("com.ralnetra.FileDownloader.broadcast.DOWNLOADING");
			downloaderBroadcastFilter.addAction("com.ralnetra.FileDownloader.broadcast.PROGRESS");
			downloaderBroadcastFilter.addAction("com.ralnetra.FileDownloader.broadcast.CANCELLED");
			downloaderBroadcastFilter.addAction("com.ralnetra.FileDownloader.broadcast.ERROR");
			downloaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver,
						downloaderBroadcastFilter);
			}
		}
		if (saverReceiver == null) {
			final IntentFilter saverBroadcastFilter = new IntentFilter("com.ralnetra.AudioCacheSaver.broadcast.SAVED");
			saverBroadcastFilter.addAction("com.ralnetra.AudioCacheSaver.broadcast.CANCELLED");
			saverBroadcastFilter.addAction("com.ralnetra.AudioCacheSaver.broadcast.ERROR");
			saverBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver,
						saverBroadcastFilter);
				// A new registration starts with no save in flight, so saveCache is not held back
				// by a stale name.
				pendingSaveFile = "";
			}
		}
		if (loaderReceiver == null) {
			final IntentFilter loaderBroadcastFilter = new IntentFilter("com.ralnetra.AudioCacheLoader.broadcast.LOADED");
			loaderBroadcastFilter.addAction("com.ralnetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderBroadcastFilter.addAction("com.ralnetra.AudioCacheLoader.broadcast.CANCELLED");
			loaderBroadcastFilter.addAction("com.ralnetra.AudioCacheLoader.broadcast.ERROR");
			loaderBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver,
						loaderBroadcastFilter);
				// Likewise, no load is in flight, so loadFile accepts any name.
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			final IntentFilter updaterBroadcastFilter = new IntentFilter("com.ralnetra.AudioCacheUpdater.broadcast.SAVED");
			updaterBroadcastFilter.addAction("com.ralnetra.AudioCacheUpdater.broadcast.CANCELLED");
			updaterBroadcastFilter.addAction("com.ralnetra.AudioCacheUpdater.broadcast.ERROR");
			updaterBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver,
						updaterBroadcastFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering comes first, so no helper result can touch the map after it is dropped. As
		// a result, the outcome of the final save below is never received by this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before the map is detached and nulled, because saveCache reads cache and
		// currentFileName.
		saveIfChanged();
		if (cache != null) {
			cache.statusListener = null;
			cache.entryListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Requires a non-null intent with a non-null action. Unknown actions fall through and do
		// nothing.
		final String action = intent.getAction();
		if (action.equals("com.ralnetra.AudioCache.action.START")) {
			// Do nothing...
		} else if (action.equals("com.ralnetra.AudioCache.action.SET_ITEM")) {
			// Do nothing...
		} else if (action.equals("com.ralnetra.AudioCache.action.LOAD_CACHE")) {
			// An empty or missing name falls back to the current file. If both are empty, loadFile
			// ignores the request.
			String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null &&
					currentFileName.length() > 0) {
				filename = currentFileName;
			}
			loadFile(filename);
		} else if (action.equals("com.ralnetra.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFileName != null &&
					currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
			// last save that completed.
			final boolean onlyIfChanged =
					intent.getBooleanExtra("com.ralnetra.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasUnsavedChanges()) saveFile(filename);
		} else if (action.equals("com.ralnetra.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.ralnetra.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.ralnetra.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralnetra.extra.AUTOPLAY_INTENT");
			downloadFile(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ralnetra.AudioCache.action.DELETE")) {
			final String uri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
			deleteDownload(uri);
		}
		// The service is not restarted with these commands if the process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * If no map is registered under the name, it registers a fresh empty map and starts a loader.
	 * When that loader reports LOADED for the current name, the loader receiver calls this again
	 * with merge set and finds the registered map. If a map is found, it adopts the service
	 * listeners and becomes current.
	 */
	private void setCurrentFile(final String filename, final boolean merge) {
		final AudioCacheMap theCache = getCache(filename);
		if (theCache == null) {
			cache = new AudioCacheMap(defaultCacheSize(), entryListener);
			cache.statusListener = statusListener;
			putCache(filename, cache);
			loadFile(filename);
		} else {
			theCache.entryListener = entryListener;
			theCache.statusListener = statusListener;
			// Merging happens only when the found map differs from the current one. The current
			// entries are merged into the found map before it replaces them.
			if (merge && cache != null && theCache != cache) theCache.mergeFrom(cache);
			cache = theCache;
		}
		currentFileName = filename;
	}

	static int defaultCacheSize() {
		// Capacity given to every new map the service builds.
		return 1024;
	}

	private void startForegroundNotification(final Notification notification) {
		// The count is raised only when downloadFile starts a download that it records as pending.
		activeDownloads++;
		// Uses the same notification id as the progress updates, so each progress notify replaces
		// this foreground notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the registration. A null or empty name does nothing.
	 */
	public static void putCache(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if (caches != null) {
				if (map != null) {
					caches.put(filename, map);
					return;
				}
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache(final String filename) {
		return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
	}

	// Remembers that the given cache file does not exist, so it is not merged again.
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver is given only the file name. The map is registered under that name in the static
	 * caches before the saver starts.
	 */
	private void saveCache(final String filename, final AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null && !filename.equals(pendingSaveFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename, map);
			intent.putExtra("com.ralnetra.extra.FILENAME", filename);
			pendingSaveFile = filename;
			pendingSaveTime = System.currentTimeMillis();
			// Started as a foreground service, so on Android O and later the saver has to call
			// startForeground.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// lastSaveTime changes only when the saver reports SAVED.
			saveCache(currentFileName, cache);
		}
	}

	/**
	 * Tells listeners a requested URL already has its file on disk at toPath, so no download was
	 * started.
	 */
	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralnetra.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	// The cache changed after it was last saved.
	private boolean hasUnsavedChanges() {
		// For example, lastChangeTime 200 and lastSaveTime 150 gives true. Equal values give
		// false.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused for every download notification. Only-alert-once keeps the repeated
	 * progress updates silent, and ongoing keeps the notification from being swiped away.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	// Returns the last segment of a path, accepting both '/' and '\' separators.
	static String getFileNameFor(String path) {
		if (path == null) {
			return "";
		}
		// '/' is tried first, and '\' only when there is no '/'. For example, "C:\m\x.mp3" gives
		// "x.mp3", while "a/b\c" gives "b\c" because the '/' at index 1 wins. With no separator at
		// all, the path is returned whole.
		int lastIndexOf = path.lastIndexOf('/');
		if (lastIndexOf < 0) {
			lastIndexOf = path.lastIndexOf('\\');
		}
		if (lastIndexOf >= 0) {
			lastIndexOf++;
			path = path.substring(lastIndexOf);
		}
		return path;
	}

	private void saveFile(final String filename) {
		// Always writes the current map, whatever name it is given.
		saveCache(filename, cache);
	}

	private void addPendingDownload(final String key) {
		if (pendingDownloads == null) {
			// ArraySet keeps one copy of each URL, so adding a key twice still needs only one
			// removal.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final void loadFile(final String filename) {
		// Skips null or empty names and the name already being loaded.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ralnetra.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			// Clears the queued name when it is this one, so it is not loaded a second time after
			// the next save.
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	public final void setProgress(final String key, final int progress) {
		// Like the other setters and getters that delegate to the map, this does nothing (or
		// returns an empty value) once onDestroy has nulled the map.
		if (cache != null) {
			cache.setProgress(key, progress);
		}
	}

	public final void setProgressAndStatus(final String key, final int progress, final CacheStatus status) {
		if (cache != null) {
			cache.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setStatus(final String key, final CacheStatus status) {
		if (cache != null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * Announces a finished download of fromUri saved at toPath.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralnetra.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setFlag(final String key, final boolean flag) {
		if (cache != null) {
			cache.setFlag(key, flag);
		}
	}

	/**
	 * Returns true when the URL is already pending, already present on disk, or a download was
	 * started. Returns false when there is no map, the URL is empty, or storage is unavailable.
	 */
	public final boolean downloadFile(final String url, final boolean overwrite, final boolean autoplay,
			final PendingIntent autoplayIntent) {
		if (isPendingDownload(url)) {
			return true;
		}
		if (cache != null && url != null && url.length() > 0) {
			// An entry marked downloaded whose file is gone is not trusted; it falls through and
			// is downloaded again.
			if (!overwrite && cache.isDownloaded(url)) {
				final String path = cache.getPath(url);
				if (new File(path).exists()) {
					cache.setStatus(url, CacheStatus.READY);
					broadcastAlreadyInCache(url, path);
					return true;
				}
			}
			if (StorageUtils.isStorageAvailable()) {
				// The destination name is generated and stored before the intent is built, so
				// getPath(url) on the next lines returns the new destination.
				cache.setStatus(url, CacheStatus.QUEUED);
				new File(cache.getDirectory()).mkdirs();
				final String fileName = cache.generateFileName(url);
				cache.setFileName(url, fileName);
				final Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.ralnetra.extra.FROM_URI", url);
				downloaderIntent.putExtra("com.ralnetra.extra.TO_PATH", cache.getPath(url));
				downloaderIntent.putExtra("com.ralnetra.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.ralnetra.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFileName to decide whether a result
				// belongs to the current map or must go to the updater.
				downloaderIntent.putExtra("com.ralnetra.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloaderIntent.putExtra("com.ralnetra.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloaderIntent.putExtra("com.ralnetra.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The caller's overwrite flag only skips the already-in-cache check above. The
				// downloader is always told false.
				downloaderIntent.putExtra("com.ralnetra.extra.OVERWRITE", false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.ralnetra.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				// Goes foreground, and raises activeDownloads, before the downloader starts. The
				// URL is then recorded as pending, so its result lowers the count again.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(downloaderIntent);
				addPendingDownload(url);
				return true;
			}
		}
		return false;
	}

	public final String getCacheDirectory() {
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FROM_URI", fromUri);
		intent.putExtra("com.ralnetra.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Requires a non-null name. A name marked not found, or the current file, is skipped.
	 * Otherwise a loader runs with MERGE_AND_DELETE, and its LOADED result takes the loader
	 * receiver's merge branch.
	 */
	public final void mergeCacheFile(final String filename) {
		if (filename.length() > 0) {
			final int length = filename.length();
			boolean notFound = false;
			if (length > 0) {
				final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (sharedPreferences != null) {
					notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.ralnetra.extra.FILENAME", filename);
				intent.putExtra("com.ralnetra.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	final void broadcastErrorMessage(final String file, final String message) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.ralnetra.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Requires a non-null name. The same name does nothing. With no current name yet, the entries
	 * gathered so far are merged into the chosen file. Otherwise the current map is registered and
	 * saved under its own name, then the new file is switched to without merging.
	 */
	public final void switchCacheFile(final String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					setCurrentFile(filename, true);
					return;
				}
				putCache(currentFileName, cache);
				saveFile(currentFileName);
			}
			// Also reached when the map is null, which skips saving and switches directly.
			setCurrentFile(filename, false);
		}
	}

	final boolean isPendingDownload(final String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	public final boolean download(final String url) {
		return downloadFile(url, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled. The downloader's CANCELLED broadcast then
	 * updates the status and releases the foreground count.
	 */
	public final void cancelDownload(final String url) {
		if (cache != null && url != null && url.length() > 0) {
			final CacheStatus status = cache.getStatus(url);
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
				final Intent intent = new Intent("com.ralnetra.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ralnetra.extra.FROM_URI", url);
				intent.putExtra("com.ralnetra.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ralnetra.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever storage is available and the entry is marked downloaded, even when the
	 * path is empty or the delete is still running. A file already gone just has its entry reset
	 * to not downloaded and READY, with no broadcast.
	 */
	public final boolean deleteDownload(final String url) {
		if (cache != null && url != null && url.length() > 0 && StorageUtils.isStorageAvailable()
				&& cache.isDownloaded(url)) {
			final String path = cache.getPath(url);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					final AudioCacheMap theCache = cache;
					new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public final void onDeleteResult(final boolean deleted) {
							// This runs when the task reports back, so it updates the map the delete
							// was started on, even if the service has switched files or gone.
							if (deleted) {
								theCache.setFlag(url, false);
								theCache.setStatus(url, CacheStatus.READY);
								broadcastDeleted(url, path);
								return;
							}
							broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
				} else {
					cache.setFlag(url, false);
					cache.setStatus(url, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * With no map, this returns CacheItem.empty() rather than null.
	 */
	public final CacheItem getItem(final String key) {
		if (cache != null) {
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean contains(final String key) {
		if (cache != null) {
			return cache.contains(key);
		}
		return false;
	}

	public final boolean isDownloaded(final String key) {
		if (cache != null) {
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final String getPath(final String key) {
		if (cache != null) {
			return cache.getPath(key);
		}
		return "";
	}

	public final String getFileName(final String key) {
		if (cache != null) {
			return cache.getFileName(key);
		}
		return "";
	}

	/**
	 * Announces that the named cache file was loaded or merged.
	 */
	final void broadcastLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Announces that a load or save of the named cache file was cancelled.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.ralnetra.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ralnetra.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A result is applied to the current map when its file name matches currentFileName or the map
	 * already holds the URL. The map is never null here, because onDestroy unregisters this
	 * receiver before nulling it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String currentFile = intent.getStringExtra("com.ralnetra.extra.AUDIO_CACHE_FILENAME");
			final boolean forCurrentFile = currentFile != null && currentFile.equals(currentFileName);
			if ("com.ralnetra.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.contains(fromUri)) {
						final String path = intent.getStringExtra("com.ralnetra.extra.TO_PATH");
						cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
						// Recording the URL here means a download that this instance did not start
						// still counts as finished when its result arrives. The zero floor below
						// keeps activeDownloads from going negative in that case.
						addPendingDownload(fromUri);
						final Intent broadcast = new Intent();
						broadcast.setAction("com.ralnetra.AudioCache.broadcast.DOWNLOADING");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.ralnetra.extra.FROM_URI", fromUri);
						broadcast.putExtra("com.ralnetra.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			if ("com.ralnetra.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean stopService = false;
					if (forCurrentFile || cache.contains(fromUri)) {
						final String path = intent.getStringExtra("com.ralnetra.extra.TO_PATH");
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.ralnetra.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent pendingIntent =
									intent.getParcelableExtra("com.ralnetra.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (final PendingIntent.CanceledException exception) {
								}
							}
						}
						// Computed before the removal on the next lines, which would otherwise
						// make isPendingDownload false.
						stopService = forCurrentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, path);
						if (stopService) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A result for another cache file is passed to the updater. It gets every
					// original extra plus the file name, key and path, so it can mark that entry
					// downloaded in that file. The updater's own broadcasts then announce the
					// download and release the count.
					if (!forCurrentFile) {
						final String toPath = intent.getStringExtra("com.ralnetra.extra.TO_PATH");
						if (currentFile != null && currentFile.length() > 0 &&
								fromUri != null && fromUri.length() > 0 &&
								toPath != null && toPath.length() > 0) {
							final Context appContext = getApplicationContext();
							final Intent updaterIntent = new Intent(
									"com.ralnetra.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, appContext, AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.ralnetra.extra.AUDIO_CACHE_FILENAME", currentFile);
							updaterIntent.putExtra("com.ralnetra.extra.KEY", fromUri);
							updaterIntent.putExtra("com.ralnetra.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.ralnetra.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.contains(fromUri)) {
						// The byte counts are cast to int for the notification bar. The
						// notification reuses the foreground id, so it replaces the shown
						// notification in place.
						final long progress = intent.getLongExtra("com.ralnetra.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.ralnetra.extra.TOTAL_BYTES", 0);
						final String toPath = intent.getStringExtra("com.ralnetra.extra.TO_PATH");
						final String fileName = getFileNameFor(toPath);
						final Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						notificationManager
								.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			// Marks the entry CANCELLED. The count is released only for the current file or a
			// pending URL.
			if ("com.ralnetra.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheStatus.CANCELLED);
						if (forCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			// The entry becomes ERROR, and the error is re-announced with the downloader's message
			// when there is one.
			if ("com.ralnetra.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ralnetra.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentFile || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheStatus.ERROR);
						final String message = intent.getStringExtra("com.ralnetra.extra.ERROR_MESSAGE");
						// The text goes out under the ERROR_MESSAGE extra. Without text,
						// broadcastError sends an empty FILE.
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}
						if (forCurrentFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) pendingDownloads = null;
							}
							--activeDownloads;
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
	 * Handles loader results for both plain loads and merges.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralnetra.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					final boolean merge = intent.getBooleanExtra("com.ralnetra.extra.MERGE_AND_DELETE", false);
					if (merge) {
						boolean succeeded = false;
						final AudioCacheMap theCache = getCache(filename);
						// A merge needs the loaded map registered under the other name. The
						// current entries are merged into it, and it becomes current under
						// currentFileName. The other file is then deleted from app storage, marked
						// not found and unregistered, so it is retired and never merged again.
						if (!filename.equals(currentFileName) && theCache != null) {
							theCache.entryListener = entryListener;
							theCache.statusListener = statusListener;
							if (theCache != cache && cache != null) theCache.mergeFrom(cache);
							cache = theCache;
							AudioCacheService.putCache(currentFileName, cache);
							final File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
									@Override
									public final void onDeleteResult(final boolean status) {
										// Nothing to do here...
									}
								}).execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && caches != null) {
								caches.remove(filename);
							}
							succeeded = true;
						}
						if (succeeded) {
							// Stamping a change makes the next saveIfChanged write the merged map
							// under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						setCurrentFile(filename, true);
						if (filename.equals(queuedFileName)) queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}
			if ("com.ralnetra.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				// Only the name being loaded is reported, and the guard is cleared so it can be
				// loaded again.
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			if ("com.ralnetra.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.ralnetra.extra.MERGE_AND_DELETE", false);
				// A missing merge file is remembered so mergeCacheFile does not try it again. A
				// missing plain load is reported as a generic error.
				if (merge) markNotFound(AudioCacheService.this, filename);
				else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
			if ("com.ralnetra.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				final boolean merge = intent.getBooleanExtra("com.ralnetra.extra.MERGE_AND_DELETE", false);
				// Merge errors are ignored. A plain load error is reported and clears the guard.
				if (!merge && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles the updater's results for downloads that finished for a cache file other than the
	 * current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralnetra.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.ralnetra.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.ralnetra.extra.PATH");
					// Fires the autoplay intent from the extras that the downloader receiver
					// copied into the updater request.
					final boolean autoplay = intent.getBooleanExtra("com.ralnetra.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent pendingIntent =
								intent.getParcelableExtra("com.ralnetra.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException exception) {
							}
						}
					}
					// A pending key releases the foreground count as well as being announced. Any
					// other key is only announced.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			}
			// Cancelled or failed updates release the count only for pending keys, and send no
			// broadcast.
			if ("com.ralnetra.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.ralnetra.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			if ("com.ralnetra.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.ralnetra.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Ignores results for any name other than the save in flight. Every outcome clears the guard
	 * and starts a queued load, if there is one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ralnetra.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					// For example, a save started at 100 makes lastSaveTime 100, so a change
					// stamped at 100 or earlier now counts as saved.
					lastSaveTime = pendingSaveTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.ralnetra.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ralnetra.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.ralnetra.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastCancelled(filename);
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			if ("com.ralnetra.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					broadcastError();
					pendingSaveFile = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}
}
