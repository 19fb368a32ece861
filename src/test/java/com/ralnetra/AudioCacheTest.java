/*
 * Exercises the audio cache end to end under Robolectric. Each test drives AudioCacheService
 * through onStartCommand intents and through the API object its binder returns. It then checks the
 * broadcasts gathered in heard, the files on disk and the cache's answers, calling Host.run or
 * Host.waitFor before anything is checked. Downloads come from an HttpServer on the loopback
 * address whose replies depend on the request path.
 */
package com.ralnetra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralnetra.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The audio cache through AudioCacheService's intents and bound API, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private static final String A = "com.ralnetra.AudioCache.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the "/slow" reply open after its first 20000 bytes until it is counted down, either by
	 * the cancel test or by tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheApi api;
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
			final boolean slow = path.startsWith("/slow");
			// Paths starting "/missing" get a 404. "/slow" gets length 0, which makes the reply
			// chunked with no Content-Length, and every other path gets a fixed 70000 bytes. Only
			// names ending ".mp3" are served as audio/mpeg; the rest are served as text/html.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, slow ? 0 : 70000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[slow ? 20000 : 70000]);
				out.flush();
				if (slow) release.await();
				if (slow) out.write(new byte[20000]);
			} catch (final Exception exception) {
				// The client went away.
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		heard = Host.listen(A + "broadcast.STATUS_CHANGE", A + "broadcast.DOWNLOADING", A + "broadcast.DOWNLOADED",
				A + "broadcast.ALREADY_IN_CACHE", A + "broadcast.DELETED", A + "broadcast.ERROR", A + "broadcast.SAVED",
				A + "broadcast.LOADED", "com.ralnetra.FileDownloader.broadcast.PROGRESS");
		api = bind();
	}

	@After
	public void tearDown() {
		// Frees any handler still blocked on the latch so that the server can stop.
		release.countDown();
		server.stop(0);
		// Clears the static caches held under the names the tests switch to, so none of them
		// carries into the next test.
		for (final String name : asList("one", "two")) AudioCacheService.putCache(name, null);
	}

	private AudioCacheApi bind() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// Calls onBind directly and unwraps the ServiceBinder, so the test talks to the service
		// object without a connection.
		return (AudioCacheApi) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
	}

	private void start(final String action, final String extra, final String value) throws Exception {
		heard.clear();
		controller.get().onStartCommand(new Intent(A + "action." + action).putExtra("com.ralnetra.extra." + extra, value), 0, 1);
		Host.run();
	}

	private List<String> statuses(final String key) {
		final List<String> statuses = new ArrayList<>();
		for (final Intent intent : heard) {
			// Only broadcasts that name this key in FILE and carry a STATUS count, so the list is
			// the key's status sequence.
			if (key.equals(intent.getStringExtra("com.ralnetra.extra.FILE")) && intent.hasExtra("com.ralnetra.extra.STATUS")) statuses.add(intent.getStringExtra("com.ralnetra.extra.STATUS"));
		}
		return statuses;
	}

	private String download(final String name) throws Exception {
		start("DOWNLOAD", "FROM_URI", base + "/" + name);
		return base + "/" + name;
	}

	@Test
	public void downloadsAFileIntoTheCacheOnce() throws Exception {
		final String url = download("song.mp3");
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		assertTrue(Host.names(heard).containsAll(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
		final Intent progress = heard.get(Host.names(heard).lastIndexOf("PROGRESS"));
		// The last PROGRESS carries the full 70000 bytes, because the downloader sends a final
		// progress report after its 250 ms throttle.
		assertEquals(70000L, progress.getLongExtra("com.ralnetra.extra.PROGRESS_BYTES", 0));
		assertTrue(api.isDownloaded(url));
		final File file = new File(api.getPath(url));
		assertEquals(api.getCacheDirectory(), file.getParent());
		assertEquals(70000L, file.length());
		// A second request for a cached URL downloads nothing; it yields only a READY status and
		// ALREADY_IN_CACHE.
		download("song.mp3");
		assertEquals(asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.names(heard));
		assertEquals(asList("READY"), statuses(url));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void anUnacceptableTypeOrAnHttpErrorIsAnError() throws Exception {
		for (final String name : asList("page", "missing.mp3")) {
			final String url = download(name);
			assertEquals(asList("QUEUED", "ERROR"), statuses(url));
			assertTrue(Host.names(heard).contains("ERROR"));
			assertFalse(api.isDownloaded(url));
			assertFalse(new File(api.getPath(url)).exists());
		}
	}

	@Test
	public void cancellingARunningDownloadLeavesNoFile() throws Exception {
		final String url = base + "/slow.mp3";
		api.download(url);
		// Runs the intent that api.download queued in a FileDownloader the test controls, so that
		// the cancel can reach the same instance.
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Host.waitFor(() -> statuses(url).contains("DOWNLOADING"));
		api.cancelDownload(url);
		// Delivers the CANCEL through onStartCommand while the worker thread is blocked reading
		// the slow reply. Counting release down then lets that read return, and the loop sees the
		// cancel.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		release.countDown();
		Host.waitFor(() -> statuses(url).contains("CANCELLED"));
		assertFalse(new File(api.getPath(url)).exists());
		assertFalse(api.isDownloaded(url));
	}

	@Test
	public void deleteRemovesADownloadedFile() throws Exception {
		final String url = download("song.mp3");
		final File file = new File(api.getPath(url));
		start("DELETE", "FROM_URI", url);
		Host.waitFor(() -> Host.names(heard).contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(api.isDownloaded(url));
		api.switchCacheFile("one");
		download("song.mp3");
		// DELETE is sent and the service is destroyed straight after, to check that the deletion
		// still finishes and reaches cache "one".
		controller.get().onStartCommand(new Intent(A + "action.DELETE").putExtra("com.ralnetra.extra.FROM_URI", url), 0, 2);
		controller.destroy();
		Host.waitFor(() -> Host.names(heard).contains("DELETED"));
		assertFalse(AudioCacheService.getCache("one").isDownloaded(url));
	}

	@Test
	public void aSavedCacheFileLoadsInANewService() throws Exception {
		api.switchCacheFile("one");
		Host.run();
		final String url = download("song.mp3");
		start("SAVE_CACHE", "FILENAME", "");
		assertEquals(asList("SAVED"), Host.names(heard));
		controller.destroy();
		Host.run();
		// Dropping the in-memory "one" means the new service can learn the URL only from the saved
		// file.
		AudioCacheService.putCache("one", null);
		api = bind();
		heard.clear();
		api.switchCacheFile("one");
		// Right after the switch the load has not yet run, so the URL is still unknown.
		assertFalse(api.isDownloaded(url));
		Host.run();
		assertEquals(asList("LOADED"), Host.names(heard));
		assertTrue(api.isDownloaded(url));
		start("LOAD_CACHE", "FILENAME", "none");
		assertEquals(asList("ERROR"), Host.names(heard));
		controller.get().onStartCommand(new Intent(A + "action.SAVE_CACHE"), 0, 2);
		final Intent save = shadowOf(app).getNextStartedService();
		// Runs the saver's work directly on this thread, so the save is done before the change
		// below.
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		// Puts the change that follows in a later millisecond than the save just made, so that
		// ONLY_IF_CHANGED sees it as newer.
		Thread.sleep(5);
		api.setStatus("late", CacheStatus.READY);
		Host.run();
		controller.get().onStartCommand(new Intent(A + "action.SAVE_CACHE").putExtra("com.ralnetra.extra.ONLY_IF_CHANGED", true), 0, 3);
		Host.run();
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("one")).contains("late"));
	}

	@Test
	public void switchingKeepsCacheFilesApartAndMergingJoinsThem() throws Exception {
		api.switchCacheFile("one");
		api.setStatus("first", CacheStatus.READY);
		api.switchCacheFile("two");
		Host.run();
		assertFalse(api.contains("first"));
		assertTrue(app.getFileStreamPath("one").exists());
		api.setStatus("second", CacheStatus.READY);
		AudioCacheService.putCache("one", null);
		api.mergeCacheFile("one");
		Host.run();
		// Merging consumes the file "one", and its entries join the current cache.
		Host.waitFor(() -> !app.getFileStreamPath("one").exists());
		assertTrue(api.contains("first") && api.contains("second"));
		api.mergeCacheFile("one");
		// With the file gone, a second merge starts no service.
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		api.switchCacheFile("one");
		Host.run();
		final String url = base + "/song.mp3";
		api.download(url);
		// The switch happens before the download runs, so its result must land in "one", both in
		// memory and on disk, and not in "two".
		api.switchCacheFile("two");
		heard.clear();
		Host.run();
		assertTrue(Host.names(heard).contains("DOWNLOADED"));
		assertFalse(api.contains(url));
		assertTrue(AudioCacheService.getCache("one").isDownloaded(url));
		assertTrue(AudioCacheMap.load(app.getFileStreamPath("one")).isDownloaded(url));
	}

	@Test
	public void pastItsSizeTheCacheDropsTheOldestEntryAndItsFile() throws Exception {
		final String url = download("song.mp3");
		final File file = new File(api.getPath(url));
		heard.clear();
		// With the downloaded URL already in the cache, defaultCacheSize() new keys put it one
		// entry over its size, so exactly one entry, the oldest, is dropped along with its file.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) api.setStatus("key" + i, CacheStatus.READY);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Collections.frequency(Host.names(heard), "DELETED"));
		assertEquals(url, heard.get(Host.names(heard).indexOf("DELETED")).getStringExtra("com.ralnetra.extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(api.contains(url));
		assertTrue(api.contains("key0"));
	}
}
