/*
 * Declares what a bound client can ask of the audio cache. By key it updates an entry's progress,
 * status and downloaded flag, and reads an entry, its path or its file name. By URL it starts,
 * cancels and deletes downloads. By name it switches or merges cache files.
 */
package com.ralnetra;

import android.app.PendingIntent;

import com.ralnetra.CacheItem.CacheStatus;

/**
 * What a client bound to AudioCacheService can ask of it.
 */
public interface AudioCacheApi {
	void setProgress(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheStatus status);

	void setStatus(String key, CacheStatus status);

	void setFlag(String key, boolean flag);

	boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean download(String url);

	void cancelDownload(String url);

	boolean deleteDownload(String url);

	String getCacheDirectory();

	void mergeCacheFile(String filename);

	void switchCacheFile(String filename);

	CacheItem getItem(String key);

	boolean contains(String key);

	boolean isDownloaded(String key);

	String getPath(String key);

	String getFileName(String key);
}
