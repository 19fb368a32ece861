package com.ralnetra;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public DeleteFileTask(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (final String path : paths) {
			// &= rather than &&, so every path is tried even after one fails; no paths at all
			// gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		callback.onDeleteResult(deleted);
	}

	public interface DeleteCallback {
		void onDeleteResult(boolean deleted);
	}
}
