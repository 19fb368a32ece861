/*
 * Lists the titles of AudioplayerPlaylistManager's current playlist and shows a tapped track's
 * info in a dialog. onCreate registers for the manager's local broadcasts and starts a load of
 * PLAYLIST_FILE unless one is already running. PLAYLIST_NOT_LOADED builds a playlist from resource
 * arrays and sends EXPAND; LOADED and EXPANDED redraw the list. A tap shows waiting dialog 3 and
 * arms a timeout, then the lookup callbacks fill the info fields, build infoText and show dialog
 * 2, unless the timeout shows a toast first.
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
 * Lists the tracks of the playlist that AudioplayerPlaylistManager loads, or builds from the
 * bundled arrays on first run, and shows a tapped track's info.
 */
public class AudioplayerActivity extends Activity {
  /**
   * The playlist file the manager loads at start and saves to after expanding.
   */
  static final String PLAYLIST_FILE = "audioplayer_playlist.json";
  
  /** How long dialog 3 waits for a lookup before the toast shows. */
  static final long LOOKUP_TIMEOUT_MILLIS = 5000L;
  
  /**
   * Set by TrackLookupCallback.onError for two error codes, appended once to the next info text,
   * then cleared.
   */
  String lookupErrorMessage;
  
  /**
   * infoTitle through infoPath are filled by a callback just before buildInfoText; artist, album
   * and year may come from TrackInfo as null and are shown empty.
   */
  String infoTitle;
  
  String infoArtist;
  
  String infoAlbum;
  
  String infoYear;
  
  String infoComment;
  
  String infoPath;
  
  /**
   * Message of dialog 2, read only when onCreateDialog builds it, so new text needs the dialog
   * removed and rebuilt.
   */
  String infoText;
  
  /**
   * Set when dialog 2 is shown and cleared when it is dismissed.
   */
  boolean trackInfoShown;
  
  private final Handler handler = new Handler();
  
  /**
   * Holds the timeout of the latest tap only; a new tap replaces it, so only that one can be
   * cancelled.
   */
  private Runnable lookupTimeout;
  
  private ArrayAdapter<String> tracksAdapter;
  
  /**
   * Any action other than PLAYLIST_NOT_LOADED, that is LOADED or EXPANDED, just redraws the list
   * from the manager's current playlist.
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
    setContentView(R.layout.activity_audioplayer);
    ListView trackList = (ListView)findViewById(R.id.track_list);
    this.tracksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
    trackList.setAdapter(this.tracksAdapter);
    trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the adapter, which showPlaylist fills in playlist.tracks order, so
            // it indexes the tracks too.
            showTrackInfo(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(position));
          }
        });
    String prefix = AudioplayerPlaylistManager.getActionPrefix();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load starts so that its result broadcast cannot be missed.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
    // Shows any playlist the manager already holds, such as when the activity is recreated.
    showPlaylist();
    // When a load or expand started earlier is still running, no second load starts; its broadcast
    // still arrives here.
    if (!AudioplayerPlaylistManager.isLoadingOrExpanding(this))
      startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE)); 
  }
  
  @Override
  protected void onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    // Drops any pending timeout so that no toast fires after the activity is destroyed.
    this.handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
  
  private void showPlaylist() {
    // Clearing first keeps repeated broadcasts from duplicating titles; a null playlist leaves the
    // list empty.
    this.tracksAdapter.clear();
    Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
    if (playlist != null)
      for (AudioItem item : playlist.tracks)
        this.tracksAdapter.add(item.title);  
  }
  
  /** Builds the playlist from the bundled arrays and has it saved, so the next start loads it. */
  private void expandBundledPlaylist() {
    Playlist playlist = new Playlist(getString(R.string.audioplayer_playlist_id), getString(R.string.audioplayer_playlist_name));
    playlist.basePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath() + "/";
    // Made current before EXPAND is sent, so the manager's EXPANDED broadcast redraws the list
    // from it.
    AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    // An explicit intent to the manager, whose action is built from its prefix; the extras name
    // the four resource arrays and PLAYLIST_FILE.
    Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.FILES_RES_ID", R.array.audioplayer_files);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.TITLES_RES_ID", R.array.audioplayer_titles);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }
  
  private void showTrackInfo(AudioItem item) {
    // Dialog 3 stays up until a result or the timeout removes it, whichever comes first.
    showDialog(3);
    this.lookupTimeout = new LookupTimeoutRunnable(this);
    this.handler.postDelayed(this.lookupTimeout, LOOKUP_TIMEOUT_MILLIS);
    // Results return through TrackLookupCallback, which passes them to onLookupResult.
    new LookupListener(this, item, new TrackLookupCallback(this, item)).execute();
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 takes infoText when it is created; showDialog reuses a dialog it has already
    // created, so callers remove it first.
    if (id == 2) {
      Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setMessage(this.infoText).setPositiveButton(android.R.string.ok, null).create();
      dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
              AudioplayerActivity.this.trackInfoShown = false;
            }
          });
      return dialog;
    } 
    if (id == 3)
      return new AlertDialog.Builder(this).setMessage(R.string.looking_up).create(); 
    return super.onCreateDialog(id);
  }
  
  private static String orEmpty(String text) { return (text == null) ? "" : text; }
  
  /** A URL item has no tags to read; a local file's tags come through the result. */
  static void onLookupResult(AudioplayerActivity activity, AudioItem item, TrackResult result) {
    // A URL path opens the info dialog at once with only title and path; a file path waits for
    // getTrackInfo to call back.
    if (LookupListener.isUrl(item.path)) {
      new UrlInfoDialogRunnable(activity, item).run();
    } else {
      result.getTrackInfo(new TrackInfoDialogCallback(activity, item));
    } 
  }
  
  static void buildInfoText(AudioplayerActivity activity) {
    // Null artist, album or year become empty strings; title, comment and path are passed as they
    // are to the six-argument track_info string.
    activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, orEmpty(activity.infoArtist), orEmpty(activity.infoAlbum), orEmpty(activity.infoYear), activity.infoComment, activity.infoPath);
    // Shows a recorded lookup error once, then clears it so the next dialog starts without it.
    if (activity.lookupErrorMessage != null) {
      activity.infoText += "\n\n" + activity.lookupErrorMessage;
      activity.lookupErrorMessage = null;
    } 
  }
  
  static void cancelLookupTimeout(AudioplayerActivity activity) { activity.handler.removeCallbacks(activity.lookupTimeout); }
  
  static void removeInfoDialog(AudioplayerActivity activity) { activity.removeDialog(2); }
  
  static final class TrackLookupCallback implements LookupListener.LookupCallback {
    final AudioplayerActivity outer;
  
    final AudioItem audioItem;
  
    TrackLookupCallback(AudioplayerActivity outer, AudioItem audioItem) {
      this.outer = outer;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void onResult(TrackResult trackResult) {
      onLookupResult(this.outer, this.audioItem, trackResult);
    }
  
    @Override
    public final void onError(String message, int errorCode) {
      // Only these two codes are kept; other errors change nothing, and dialog 3 stays until a
      // result or the timeout.
      if (errorCode == -3 || errorCode == -1)
        this.outer.lookupErrorMessage = message; 
    }
  }
  
  static final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioplayerActivity outer;
  
    final AudioItem audioItem;
  
    TrackInfoDialogCallback(AudioplayerActivity outer, AudioItem audioItem) {
      this.outer = outer;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Closing the waiting dialog and cancelling the timeout first keeps the toast from following
      // the info dialog.
      this.outer.removeDialog(3);
      cancelLookupTimeout(this.outer);
      this.outer.infoTitle = this.audioItem.title;
      // A null TrackInfo still opens the dialog, with artist, album and year blank.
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
      this.outer.infoPath = this.audioItem.path;
      buildInfoText(this.outer);
      this.outer.trackInfoShown = true;
      // Removing the old dialog 2 makes showDialog build a new one with this infoText.
      removeInfoDialog(this.outer);
      this.outer.showDialog(2);
    }
  }
  
  static final class UrlInfoDialogRunnable implements Runnable {
    final AudioplayerActivity outer;
  
    final AudioItem audioItem;
  
    UrlInfoDialogRunnable(AudioplayerActivity outer, AudioItem audioItem) {
      this.outer = outer;
      this.audioItem = audioItem;
    }
  
    @Override
    public final void run() {
      // Removing dialog 2 before setting the fields works the same as removing it after, since it
      // is only rebuilt by showDialog.
      this.outer.removeDialog(3);
      cancelLookupTimeout(this.outer);
      removeInfoDialog(this.outer);
      this.outer.infoTitle = this.audioItem.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
      this.outer.infoComment = "";
      this.outer.infoPath = this.audioItem.path;
      buildInfoText(this.outer);
      this.outer.trackInfoShown = true;
      this.outer.showDialog(2);
    }
  }
  
  static final class LookupTimeoutRunnable implements Runnable {
    final AudioplayerActivity outer;
  
    LookupTimeoutRunnable(AudioplayerActivity outer) {
      this.outer = outer;
    }
  
    @Override
    public final void run() {
      // The lookup is not cancelled, so a result arriving later still closes nothing and opens
      // dialog 2.
      this.outer.removeDialog(3);
      // Runs instead of showing the info dialog.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
