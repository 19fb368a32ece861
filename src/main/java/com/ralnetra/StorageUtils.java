package com.ralnetra;

import android.os.Environment;

public class StorageUtils {
	/**
	 * External storage is mounted and writable.
	 */
	public static boolean isStorageAvailable() {
		// Any other state, such as mounted read-only, counts as not available.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
