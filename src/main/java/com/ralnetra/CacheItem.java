package com.ralnetra;

/**
 * What the cache knows of one URL: its status, download progress, whether its file is downloaded,
 * and the file's name in the cache directory.
 */
public class CacheItem {
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean downloaded;
	public String fileName = "";

	/**
	 * A fresh item: READY, progress 0, not downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
