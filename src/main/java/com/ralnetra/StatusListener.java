/*
 * Callback receiving a key together with that key's CacheStatus.
 */
package com.ralnetra;

import com.ralnetra.CacheItem.CacheStatus;

public interface StatusListener {
	void onStatusChanged(String key, CacheStatus status);
}
