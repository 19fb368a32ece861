/*
 * Lists the titles of Audioplayer_1614703072_990b604853_PlaylistManager's current playlist and
 * shows a tapped track's title and description in a dialog. onCreate registers for the manager's
 * local broadcasts and starts a load of PLAYLIST_FILE unless one is running. PLAYLIST_NOT_LOADED
 * builds a playlist from resource arrays and sends EXPAND; LOADED and EXPANDED redraw the list. A
 * tap shows waiting dialog 3 and arms a timeout; a lookup callback then fills the info fields,
 * builds infoText and shows dialog 2, unless the timeout shows a toast first.
 */
package com.ralnetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Lists the tracks of the playlist that Audioplayer_1614703072_990b604853_PlaylistManager loads,
 * or builds from the bundled arrays on first run, and shows a tapped track's info.
 */
public class Audioplayer_1614703072_990b604853 extends Activity {
	/**
	 * The playlist file the manager loads at start and saves to after expanding.
	 */
	static final String PLAYLIST_FILE = "audioplayer_1614703072_990b604853_playlist.json";
	/**
	 * How long dialog 3 waits for a lookup before the toast shows.
	 */
	static final long LOOKUP_TIMEOUT_MILLIS = 5000L;

	/**
	 * Set by TrackLookupCallback.onError for two error codes, appended once to the next info text,
	 * then cleared.
	 */
	String lookupError;
	/**
	 * infoTitle through infoDescription are set by a callback right before buildInfoText; artist,
	 * album and year may be null from TrackInfo and are shown empty.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/**
	 * Message of dialog 2, read only when onCreateDialog builds it, so new text needs the dialog
	 * removed and rebuilt.
	 */
	String infoText;
	/**
	 * Set when dialog 2 is shown and cleared when it is dismissed.
	 */
	boolean showingTrackInfo;
	private final Handler handler = new Handler();
	/**
	 * Only the latest tap's timeout; a new tap overwrites it, so only that one can be cancelled.
	 */
	private Runnable lookupTimeout;
	private ArrayAdapter<String> tracksAdapter;

	/**
	 * Any action but PLAYLIST_NOT_LOADED, meaning LOADED or EXPANDED, redraws the list from the
	 * manager's current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
				expandBundledPlaylist();
			} else {
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer_990b604853);
		ListView trackList = (ListView) findViewById(R.id.track_list);
		this.tracksAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		trackList.setAdapter(this.tracksAdapter);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the adapter, filled in playlist.tracks order by showPlaylist,
				// so it indexes the tracks as well.
				showTrackInfo(Audioplayer_1614703072_990b604853_PlaylistManager.getCurrentPlaylist().tracks.get(position));
			}
		});
		String prefix = Audioplayer_1614703072_990b604853_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts so its result broadcast is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
		// Shows any playlist the manager already holds, such as after the activity is recreated.
		showPlaylist();
		// A load or expand still running from earlier is not doubled; its broadcast still reaches
		// this activity.
		if (!Audioplayer_1614703072_990b604853_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audioplayer_1614703072_990b604853_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
		// Pending timeouts are dropped so no toast fires after destruction.
		this.handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void showPlaylist() {
		// Clearing first keeps repeated broadcasts from duplicating titles; a null playlist leaves
		// the list empty.
		this.tracksAdapter.clear();
		Playlist playlist = Audioplayer_1614703072_990b604853_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			for (AudioItem item : playlist.tracks) {
				this.tracksAdapter.add(item.title);
			}
		}
	}

	/**
	 * Builds the playlist from the bundled arrays and has it saved, so the next start loads it.
	 */
	private void expandBundledPlaylist() {
		Playlist playlist = new Playlist(getString(R.string.audioplayer_990b604853_playlist_id), getString(R.string.audioplayer_990b604853_playlist_name));
		playlist.basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/";
		// Made current before EXPAND is sent, so the EXPANDED broadcast redraws the list from it.
		Audioplayer_1614703072_990b604853_PlaylistManager.setCurrentPlaylist(playlist);
		// An explicit intent to the manager, with an action built from its prefix; the extras name
		// the four resource arrays and PLAYLIST_FILE.
		Intent intent = new Intent(Audioplayer_1614703072_990b604853_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audioplayer_1614703072_990b604853_PlaylistManager.class);
		intent.putExtra("com.sampledev.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_990b604853_files);
		intent.putExtra("com.sampledev.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_990b604853_titles);
		intent.putExtra("com.sampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_990b604853_descriptions);
		intent.putExtra("com.sampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_990b604853_track_types);
		intent.putExtra("com.sampledev.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.sampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTrackInfo(AudioItem item) {
		// Dialog 3 stays up until a result or the timeout removes it, whichever comes first.
		showDialog(3);
		this.lookupTimeout = new LookupTimeoutRunnable(this);
		this.handler.postDelayed(this.lookupTimeout, LOOKUP_TIMEOUT_MILLIS);
		// Results come back through TrackLookupCallback into onLookupResult.
		new LookupListener(this, item, new TrackLookupCallback(this, item)).execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 takes infoText only when it is created; showDialog reuses an existing one, so
		// callers remove it first.
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					Audioplayer_1614703072_990b604853.this.showingTrackInfo = false;
				}
			});
			return dialog;
		} else if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.looking_up).create();
		}
		return super.onCreateDialog(id);
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	/**
	 * A URL item has no tags to read; a local file's tags come through the result.
	 */
	static void onLookupResult(Audioplayer_1614703072_990b604853 activity, AudioItem item, TrackResult result) {
		// A URL path opens the info dialog at once without tags; a file path waits for
		// getTrackInfo to call back.
		if (LookupListener.isUrl(item.path)) {
			new UrlInfoDialogRunnable(activity, item).run();
		} else {
			result.getTrackInfo(new TrackInfoDialogCallback(activity, item));
		}
	}

	static void buildInfoText(Audioplayer_1614703072_990b604853 activity) {
		// Null artist, album or year become empty strings; title, comment and description go as
		// they are into the six-argument track_info_described string.
		activity.infoText = activity.getString(R.string.track_info_described, activity.infoTitle, orEmpty(activity.infoArtist), orEmpty(activity.infoAlbum), orEmpty(activity.infoYear), activity.infoComment, activity.infoDescription);
		// A recorded lookup error is shown once and then cleared.
		if (activity.lookupError != null) {
			activity.infoText += "\n\n" + activity.lookupError;
			activity.lookupError = null;
		}
	}

	static void cancelLookupTimeout(Audioplayer_1614703072_990b604853 activity) {
		activity.handler.removeCallbacks(activity.lookupTimeout);
	}

	static void removeInfoDialog(Audioplayer_1614703072_990b604853 activity) {
		activity.removeDialog(2);
	}

	static final class TrackLookupCallback implements LookupListener.LookupCallback {
		final Audioplayer_1614703072_990b604853 outer;
		final AudioItem item;

		TrackLookupCallback(Audioplayer_1614703072_990b604853 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(TrackResult result) {
			onLookupResult(this.outer, this.item, result);
		}

		@Override
		public final void onError(String message, int errorCode) {
			// Only these two codes are kept; other errors change nothing, and dialog 3 waits for a
			// result or the timeout.
			if (errorCode == -3 || errorCode == -1) {
				this.outer.lookupError = message;
			}
		}
	}

	static final class TrackInfoDialogCallback implements TrackInfoCallback {
		final Audioplayer_1614703072_990b604853 outer;
		final AudioItem item;

		TrackInfoDialogCallback(Audioplayer_1614703072_990b604853 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Closing the waiting dialog and cancelling the timeout first keeps the toast from
			// following this dialog.
			this.outer.removeDialog(3);
			cancelLookupTimeout(this.outer);
			this.outer.infoTitle = this.item.title;
			// A null TrackInfo still opens the dialog, with artist, album and year left blank.
			if (trackInfo != null) {
				this.outer.infoArtist = trackInfo.artist;
				this.outer.infoAlbum = trackInfo.album;
				this.outer.infoYear = trackInfo.year;
			} else {
				this.outer.infoArtist = "";
				this.outer.infoAlbum = "";
				this.outer.infoYear = "";
			}
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			buildInfoText(this.outer);
			this.outer.showingTrackInfo = true;
			// Removing the old dialog 2 makes showDialog build a new one carrying this infoText.
			removeInfoDialog(this.outer);
			this.outer.showDialog(2);
		}
	}

	static final class UrlInfoDialogRunnable implements Runnable {
		final Audioplayer_1614703072_990b604853 outer;
		final AudioItem item;

		UrlInfoDialogRunnable(Audioplayer_1614703072_990b604853 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);
			cancelLookupTimeout(this.outer);
			// Removing dialog 2 before the fields are set has the same effect as after, since
			// showDialog rebuilds it.
			removeInfoDialog(this.outer);
			this.outer.infoTitle = this.item.title;
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
			this.outer.infoComment = "";
			this.outer.infoDescription = this.item.description;
			buildInfoText(this.outer);
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	static final class LookupTimeoutRunnable implements Runnable {
		final Audioplayer_1614703072_990b604853 outer;

		LookupTimeoutRunnable(Audioplayer_1614703072_990b604853 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// The lookup keeps running, so a result arriving later still opens dialog 2 after this
			// toast.
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
