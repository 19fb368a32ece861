/*
 * Runs HTTP downloads on the IntentService worker thread and reports each one through local
 * broadcasts, named by appending a step to one prefix. onStartCommand runs on the main thread for
 * every intent and records cancel times in cancelTimes before the intent is queued. onHandleIntent
 * reads that map before connecting, before each read and after the copy. Every broadcast is built
 * by broadcastIntent, which copies the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME so
 * that receivers can match it to its request.
 */
package com.ralnetra;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts each step. CANCEL
 * stops a queued or running download of a URI that was started before the cancel.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.ralnetra.FileDownloader.broadcast.";
	private static final String EXTRA = "com.ralnetra.extra.";
	/**
	 * Time of the latest cancel per URI, set on the main thread and read by the worker thread.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent would only see it once the
	 * running download has ended; onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.ralnetra.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// A later cancel for the same URI overwrites the earlier time, and no entry is ever
			// removed, so the map holds one time per URI.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
		}
		// The CANCEL intent is still passed on and queued, which is why onHandleIntent must skip
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(final String uri, final long startTime) {
		final Long cancelTime = cancelTimes.get(uri);
		// A download stamped 1000 is stopped by a cancel stamped 1500, but one stamped 2000 is
		// not, so a cancel never stops a download requested after it.
		return cancelTime != null && startTime <= cancelTime;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null || "com.ralnetra.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// Without TIMESTAMP the start time is now. The check below also catches a cancel that
		// arrived while this intent waited behind another download.
		final long startTime = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
		if (isCancelled(uri, startTime)) {
			broadcast(intent, "CANCELLED");
			return;
		}
		final File file = new File(toPath);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status of 400 or more is an error, for example "HTTP 404 " followed by the
			// server's reason phrase.
			if (code >= 400) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
			// charset=x" becomes "audio/mpeg", so list entries match only in lower case. A missing
			// Content-Type or a missing list skips the check.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				broadcastError(intent, "Unacceptable content type " + type);
				return;
			}
			// This is -1 when the server sends no length, as with a chunked reply, and it is
			// passed on unchanged in PROGRESS.
			final long total = connection.getContentLengthLong();
			broadcast(intent, "DOWNLOADING");
			long done = 0;
			long lastProgress = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[16384];
				int count;
				// A read already waiting for data is not interrupted by a cancel; the cancel takes
				// effect once that read returns.
				while (!isCancelled(uri, startTime) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// lastProgress starts at 0, so the first chunk always reports; after that, at
					// most one PROGRESS goes out per 250 ms.
					if (System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						broadcastProgress(intent, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Tells a cancelled copy from a finished one, and deletes the partial file.
			if (isCancelled(uri, startTime)) {
				file.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			// Reports the final byte count, which the throttle may have skipped.
			broadcastProgress(intent, done, total);
			final Intent downloaded = broadcastIntent(intent, "DOWNLOADED");
			// AUTOPLAY, defaulting to false, and AUTOPLAY_INTENT are passed through only on
			// DOWNLOADED.
			downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
			downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
			broadcaster.sendBroadcast(downloaded);
		} catch (final IOException | RuntimeException exception) {
			// Removes whatever was written; String.valueOf turns a null message into "null".
			file.delete();
			broadcastError(intent, String.valueOf(exception.getMessage()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private Intent broadcastIntent(final Intent request, final String what) {
		final Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void broadcast(final Intent request, final String what) {
		broadcaster.sendBroadcast(broadcastIntent(request, what));
	}

	private void broadcastProgress(final Intent request, final long done, final long total) {
		final Intent intent = broadcastIntent(request, "PROGRESS");
		intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
		intent.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final Intent request, final String message) {
		final Intent intent = broadcastIntent(request, "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}
}
