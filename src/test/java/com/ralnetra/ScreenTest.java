/*
 * Starts each player screen the way Android does and checks what it shows: the track list, the
 * track info dialog and any toasts. Each run pairs a screen with its manager, the titles it should
 * list, the label that ends its info text and the name of its info-shown field. start builds the
 * activity and then runs the host's services, so the manager's expand or load has finished before
 * the rows are read. tap clicks a row, checks that the "looking up" dialog shows first, idles the
 * main looper and returns the dialog's message, or null if the dialog closed. Every case begins
 * with no current playlist, so the first start has to build one.
 */
package com.ralnetra;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both player screens, started as Android starts them, with their managers run by the host. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// The second screen lists two titles and ends its info with the track description, where
		// the first screen ends with the path.
		return asList(new Object[] {AudioplayerActivity.class, AudioplayerPlaylistManager.class,
						asList("Morning Walk", "River Song", "Night Train"), "Path: ", "trackInfoShown"},
				new Object[] {Audioplayer_1614703072_990b604853.class, Audioplayer_1614703072_990b604853_PlaylistManager.class,
						asList("First Light", "Open Sea"), "Description: ", "showingTrackInfo"});
	}

	private final Class<? extends Activity> screen;
	private final Class<?> manager;
	private final List<String> titles;
	private final String lastLabel;
	private final String shownFlag;
	private final Application app = RuntimeEnvironment.getApplication();

	public ScreenTest(final Class<? extends Activity> screen, final Class<?> manager, final List<String> titles,
			final String lastLabel, final String shownFlag) {
		this.screen = screen;
		this.manager = manager;
		this.titles = titles;
		this.lastLabel = lastLabel;
		this.shownFlag = shownFlag;
	}

	@Before
	public void setUp() throws Exception {
		Host.call(manager, "setCurrentPlaylist", (Object) null);
		// AsyncTask background work runs at once on the calling thread, so a tap's lookup is done
		// when the click returns; only what it posts to the main looper waits for the idle in tap.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private ListView start() throws Exception {
		// setup() takes the activity through create, start and resume, which is when it asks the
		// manager for a playlist.
		final Activity activity = Robolectric.buildActivity(screen).setup().get();
		Host.run();
		return (ListView) activity.findViewById(R.id.track_list);
	}

	private static List<String> rows(final ListView list) {
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) rows.add((String) list.getItemAtPosition(i));
		return rows;
	}

	private String tap(final ListView list, final int row) {
		shadowOf(list).performItemClick(row);
		// Right after the click, before the looper idles, the dialog still shows the looking_up
		// text.
		assertEquals(app.getString(R.string.looking_up), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		// If the dialog is still showing after the idle, its message is the info text; a closed
		// dialog gives null.
		return shown.isShowing() ? shadowOf(shown).getMessage().toString() : null;
	}

	private File trackFile(final int row) throws Exception {
		return new File(((Playlist) Host.call(manager, "getCurrentPlaylist")).tracks.get(row).path);
	}

	@Test
	public void firstStartBuildsThePlaylistAndTheNextStartLoadsIt() throws Exception {
		// The first start has no file to load, so it expands and saves (SAVED). Once the current
		// playlist is cleared, the second start loads that file, which is FRESH.
		assertEquals(titles, rows(start()));
		assertEquals(PlaylistStatus.SAVED, Host.call(manager, "readStatus", app));
		Host.call(manager, "setCurrentPlaylist", (Object) null);
		assertEquals(titles, rows(start()));
		assertEquals(PlaylistStatus.FRESH, Host.call(manager, "readStatus", app));
	}

	@Test
	public void aLocalFileShowsItsTags() throws Exception {
		final ListView list = start();
		final File file = trackFile(1);
		// The track file sits in the public Music folder. Creating it empty is enough, because the
		// shadow retriever answers with the tags registered for its path. The album is never set,
		// so its line stays empty.
		assertTrue(file.getParentFile().equals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)));
		file.getParentFile().mkdirs();
		file.createNewFile();
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		final String info = tap(list, 1);
		assertTrue(info, info.startsWith("Title: " + titles.get(1) + "\nArtist: Ann Lee\nAlbum: \nYear: 2001\n"));
		final Playlist playlist = (Playlist) Host.call(manager, "getCurrentPlaylist");
		assertTrue(info, info.endsWith(lastLabel + (lastLabel.startsWith("Path") ? file.getPath() : playlist.tracks.get(1).description)));
		// Moving the clock 10 seconds takes it past the point where a failed lookup toasts (5
		// seconds in the last case); a successful lookup shows no toast.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		assertNull(ShadowToast.getLatestToast());
		// The flag is read by reflection on the activity: it is true while the info dialog shows
		// and false once the dismissal has run on the looper.
		final Field shown = screen.getDeclaredField(shownFlag);
		assertTrue(shown.getBoolean(list.getContext()));
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shown.getBoolean(list.getContext()));
	}

	@Test
	public void aUrlShowsTitleAndPathWithEmptyTags() throws Exception {
		final Playlist playlist = new Playlist("web", "Web");
		playlist.tracks.add(new AudioItem("Stream", "http://127.0.0.1:1/stream.mp3", "A stream", "url"));
		Host.call(manager, "setCurrentPlaylist", playlist);
		// There is no Host.run here, because the current playlist is already set. A URL track
		// keeps its title and path, but every tag line, Comment included, comes out empty.
		final Activity activity = Robolectric.buildActivity(screen).setup().get();
		final String info = tap((ListView) activity.findViewById(R.id.track_list), 0);
		assertEquals("Title: Stream\nArtist: \nAlbum: \nYear: \nComment: \n" + lastLabel
				+ (lastLabel.startsWith("Path") ? "http://127.0.0.1:1/stream.mp3" : "A stream"), info);
	}

	@Test
	public void aMissingFileToastsAfterTheTimeoutAndItsMessageComesWithTheNextInfo() throws Exception {
		final ListView list = start();
		// The file does not exist yet, so the dialog still shows looking_up. After 5 seconds of
		// looper time the screen toasts unable_to_get_track_info.
		assertEquals(app.getString(R.string.looking_up), tap(list, 0));
		assertNull(ShadowToast.getLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		final File file = trackFile(0);
		file.getParentFile().mkdirs();
		file.createNewFile();
		// The earlier failure's message is appended, after a blank line, to the next info shown.
		// The tap after that no longer carries it, so each message is shown only once.
		assertTrue(tap(list, 0).endsWith("\n\nFile not found: " + file.getPath()));
		assertTrue(tap(list, 0).indexOf("File not found") < 0);
		final File unreadable = trackFile(1);
		unreadable.createNewFile();
		// The retriever throws for this path, so the tap shows no info. The failure text comes
		// with the next successful tap of row 0.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getPath()), new IllegalArgumentException());
		assertEquals(app.getString(R.string.looking_up), tap(list, 1));
		assertTrue(tap(list, 0).endsWith("\n\nUnable to read the tags of " + unreadable.getPath()));
	}
}
