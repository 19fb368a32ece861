/*
 * Loads one cache file per intent on the IntentService worker thread and registers the resulting
 * map with AudioCacheService under the file's name. It reports the outcome as a local broadcast.
 * The broadcast carries FILENAME back unchanged, along with the caller's MERGE_AND_DELETE flag,
 * which is false when the intent lacks it.
 */
package com.ralnetra;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService under that
 * name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
		String result;
		try {
			// putCache runs only after load returns, so a failed load registers nothing for this
			// name.
			AudioCacheService.putCache(filename, AudioCacheMap.load(getFileStreamPath(filename)));
			result = "LOADED";
		} catch (final FileNotFoundException exception) {
			result = "FILE_NOT_FOUND";
		} catch (final IOException | RuntimeException exception) {
			exception.printStackTrace();
			result = "ERROR";
		}
		final Intent broadcast = new Intent("com.ralnetra.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralnetra.extra.FILENAME", filename);
		broadcast.putExtra("com.ralnetra.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ralnetra.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
