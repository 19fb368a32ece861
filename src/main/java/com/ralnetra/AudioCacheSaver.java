package com.ralnetra;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file, in the foreground,
 * then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache service started with startForegroundService shows while it works.
	 */
	static Notification workNotification(final Context context) {
		// Ongoing, so the notification cannot be swiped away while the work runs.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		// A service started with startForegroundService has to call startForeground soon after
		// starting, so this comes before any file work.
		startForeground(R.id.audio_download_notification, workNotification(this));
		final String filename = intent.getStringExtra("com.ralnetra.extra.FILENAME");
		// ERROR stays both when no map is registered under the name and when the write fails.
		String result = "ERROR";
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.save(getFileStreamPath(filename));
				result = "SAVED";
			} catch (final IOException exception) {
				exception.printStackTrace();
			}
		}
		final Intent broadcast = new Intent("com.ralnetra.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralnetra.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// Reached on every path after the null check, and removes the notification once the
		// broadcast is out.
		stopForeground(true);
	}
}
