/*
 * Runs the same cases against two playlist manager services, each paired with the prefix its
 * intent extras use. Before each case, setUp reads the manager's action prefix by reflection,
 * clears its static current playlist and starts listening for its five result broadcasts. Each
 * case sends an explicit intent to the manager, lets Host.run work the host's services, and then
 * checks two things: the last word of each heard action, and the status the manager reads back.
 * Both the cases and the broadcasts depend on that static playlist and on the stored status.
 */
package com.ralnetra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Both playlist managers, through their intents as Android delivers them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The second manager's extras live under another package than its class, so the extras
		// prefix is passed in rather than taken from the action prefix.
		return asList(new Object[] {AudioplayerPlaylistManager.class, "com.ralnetra.PlaylistManager.extra."},
				new Object[] {Audioplayer_1614703072_990b604853_PlaylistManager.class, "com.sampledev.PlaylistManager.extra."});
	}

	private final Class<? extends Service> manager;
	private final String extra;
	private final Application app = RuntimeEnvironment.getApplication();
	private String prefix;
	private List<Intent> heard;

	public PlaylistManagerTest(final Class<? extends Service> manager, final String extra) {
		this.manager = manager;
		this.extra = extra;
	}

	@Before
	public void setUp() throws Exception {
		prefix = (String) Host.call(manager, "getActionPrefix");
		// The cast makes the varargs array hold one null argument; a bare null would be taken as
		// the array itself and the one-parameter setter could not be invoked.
		Host.call(manager, "setCurrentPlaylist", (Object) null);
		// The listener is set up anew for each case. It only adds to heard when a broadcast is
		// delivered on the main looper.
		heard = Host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
	}

	private Intent intent(final String action, final String fileName) {
		// The intent names the manager class, so startService reaches that service whatever the
		// action is; the action reads prefix + "action." + a name such as LOAD.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(extra + "FILENAME", fileName);
	}

	private List<String> run(final Intent intent) throws Exception {
		// Clearing first makes the returned names hold only this intent's broadcasts. The
		// assertions read them as soon as Host.run returns, so delivery has to be finished by
		// then.
		heard.clear();
		app.startService(intent);
		Host.run();
		return Host.names(heard);
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) Host.call(manager, "readStatus", app);
	}

	private Playlist current() throws Exception {
		return (Playlist) Host.call(manager, "getCurrentPlaylist");
	}

	/**
	 * Seeds a current playlist whose base path is "/music/", then sends EXPAND with the four array
	 * resources. The save flag decides whether a PLAYLIST_SAVED broadcast follows
	 * PLAYLIST_EXPANDED.
	 */
	private List<String> expand(final boolean save) throws Exception {
		final Playlist base = new Playlist("sample", "Sample");
		base.basePath = "/music/";
		Host.call(manager, "setCurrentPlaylist", base);
		return run(intent("EXPAND", "list.json").putExtra(extra + "FILES_RES_ID", R.array.audioplayer_files)
				.putExtra(extra + "TITLES_RES_ID", R.array.audioplayer_titles)
				.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions)
				.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types)
				.putExtra(extra + "SAVE_AFTER_EXPANDING", save));
	}

	@Test
	public void expandAddsATrackPerFileUnderTheBasePath() throws Exception {
		assertEquals(asList("PLAYLIST_EXPANDED"), expand(false));
		assertEquals(PlaylistStatus.EXPANDED, status());
		final AudioItem first = current().tracks.get(0);
		// Each path is the base path joined to a file name: "/music/" + "morning_walk.mp3" gives
		// "/music/morning_walk.mp3".
		assertEquals(asList("Morning Walk", "/music/morning_walk.mp3", "A slow piano piece", "file"),
				asList(first.title, first.path, first.description, first.trackType));
		assertEquals(3, current().tracks.size());
		// The manager hands the same playlist object to AudioService, not a copy.
		assertSame(current(), AudioService.playlist);
		assertFalse(app.getFileStreamPath("list.json").exists());
	}

	@Test
	public void expandWithSavingWritesAFileThatLoadsAgain() throws Exception {
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand(true));
		assertEquals(PlaylistStatus.SAVED, status());
		// Clearing the current playlist means the load must rebuild it from the saved file. The
		// PLAYLIST_ID extra then carries the id "sample" given in expand.
		Host.call(manager, "setCurrentPlaylist", (Object) null);
		assertEquals(asList("PLAYLIST_LOADED"), run((Intent) Host.call(manager, "createLoadIntent", app, "list.json")));
		assertEquals("sample", heard.get(0).getStringExtra(extra + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("/music/night_train.mp3", current().tracks.get(2).path);
		assertSame(current(), AudioService.playlist);
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		expand(true);
		// After 5 ms the file is older than the 1 ms MAX_AGE_MILLISECS, so the load ends STALE. A
		// missing name is only NOT_FOUND, but an empty name gives an ERROR broadcast.
		Thread.sleep(5);
		assertEquals(asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "list.json").putExtra(extra + "MAX_AGE_MILLISECS", 1L)));
		assertEquals("STALE", heard.get(0).getStringExtra(extra + "STATUS"));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(asList("PLAYLIST_NOT_LOADED"), run(intent("LOAD", "none.json")));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(asList("ERROR"), run(intent("LOAD", "")));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
	}

	@Test
	public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
		// setUp left no current playlist, so SAVE fails. An EXPAND with no current playlist and no
		// resource ids fails too.
		assertEquals(asList("ERROR"), run(intent("SAVE", "saved.json")));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(asList("ERROR"), run(intent("EXPAND", "saved.json")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		Host.call(manager, "setCurrentPlaylist", new Playlist("saved", "Saved"));
		assertEquals(asList("PLAYLIST_SAVED"), run(intent("SAVE", "saved.json")));
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(app.getFileStreamPath("saved.json").exists());
	}

	@Test
	public void aLoadAfterCancelEndsCancelled() throws Exception {
		expand(true);
		heard.clear();
		// Both commands go to one service instance, CANCEL with start id 1 and then LOAD with
		// start id 2. The load therefore sees the earlier cancel and ends CANCELLED_LOADING.
		Robolectric.buildService(manager, intent("CANCEL", null)).create().startCommand(0, 1)
				.withIntent(intent("LOAD", "list.json")).startCommand(0, 2);
		Host.run();
		assertEquals(asList("ERROR"), Host.names(heard));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void statusHelpersReadTheStoredStatus() throws Exception {
		// Nothing has been stored yet in this case, so the read gives UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (final PlaylistStatus stored : PlaylistStatus.values()) {
			// The preferences file is named by the prefix without its last character; a prefix
			// "a.b." gives "a.b". commit writes before returning, so the next read sees each
			// stored value.
			app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			// Host.call returns a boxed Boolean, which assertEquals compares by value with the
			// expected boolean.
			assertEquals(stored == PlaylistStatus.EXPANDING, Host.call(manager, "isExpanding", app));
			assertEquals(stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING, Host.call(manager, "isLoadingOrExpanding", app));
			assertEquals(stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING, Host.call(manager, "isSavingOrExpanding", app));
		}
	}
}
