package com.ralnetra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnetra.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in cache AUDIO_CACHE_FILENAME (its registered map, else its file, else a new
 * map), saves it and broadcasts SAVED with the extras it was given, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Other actions return before startForeground, so no notification is shown for them.
		if (intent == null || !"com.ralnetra.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		startForeground(R.id.audio_download_notification, AudioCacheSaver.workNotification(this));
		final String filename = intent.getStringExtra("com.ralnetra.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.ralnetra.extra.KEY");
		final File file = getFileStreamPath(filename);
		Intent broadcast;
		try {
			// A registered map is preferred, so the in-memory copy and the saved file agree. A
			// corrupt file is an IOException and ends in ERROR.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(file);
				} catch (final FileNotFoundException exception) {
					// No file yet: start an empty map of the default size with no entry listener.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setFileName(key, AudioCacheService.getFileNameFor(intent.getStringExtra("com.ralnetra.extra.PATH")));
			map.setFlag(key, true);
			// This also notifies the map's statusListener if a registered map has one.
			map.setStatus(key, CacheStatus.DOWNLOADED);
			map.save(file);
			broadcast = new Intent("com.ralnetra.AudioCacheUpdater.broadcast.SAVED");
			// All incoming extras are copied, so receivers of SAVED get KEY, PATH and the cache
			// filename back.
			broadcast.putExtras(intent.getExtras());
		} catch (final IOException exception) {
			exception.printStackTrace();
			broadcast = new Intent("com.ralnetra.AudioCacheUpdater.broadcast.ERROR");
			// On failure only KEY is sent.
			broadcast.putExtra("com.ralnetra.extra.KEY", key);
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		stopForeground(true);
	}
}
