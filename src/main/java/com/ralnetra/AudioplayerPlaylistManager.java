/*
 * Runs playlist work on an IntentService worker thread. LOAD reads a playlist file and may reject
 * it as stale, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. A loaded or expanded playlist is kept
 * in the static currentPlaylist and passed to AudioService, and each outcome is announced by a
 * local broadcast carrying the file name, playlist id or status. Status changes go through
 * setStatus, which also persists them in shared preferences so the static helpers can query them
 * without the service instance. A CANCEL intent is seen in onStartCommand on the main thread,
 * which flags the worker through volatile fields and stops the service.
 */
package com.ralnetra;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
  /**
   * Static so it outlives each service instance; set after a successful load or expand, read by
   * EXPAND and SAVE, and reachable from other code through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Set in onCreate; every broadcast goes through it, so they stay inside the app's process.
   */
  private LocalBroadcastManager broadcaster;
  
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class resets it to false.
   */
  private volatile boolean cancelled = false;
  
  /**
   * The expander and loader of the running job are kept in fields so onStartCommand and onDestroy
   * can cancel them from another thread.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  
  private volatile Playlist.PlaylistLoader loader = null;
  
  /**
   * Mirrors the last value passed to setStatus; onDestroy and broadcastError read this field
   * rather than the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager() { super("Audioplayer_1614703536_506f0a1c1c_PlaylistManager"); }
  
  /**
   * A max age of 0 disables the staleness check in loadPlaylist, so a file of any age is accepted;
   * without this extra, onHandleIntent falls back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.ralnetra.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on a stale, missing, unreadable, cancelled or failed load; only the first three
   * set a status here, so a cancelled or failed load leaves LOADING for onHandleIntent to act on.
   */
  private Playlist loadPlaylist(String fileName, long maxAge) {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
      try {
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          // The age is measured from loader.timestamp to the moment before loading began. With a
          // max age of one day (86,400,000 ms), a timestamp 90,000,000 ms old gives STALE, and a
          // timestamp in the future (negative age) is stale too.
          long age = now - this.loader.timestamp;
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          } 
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told here, before onHandleIntent checks for cancellation and
          // broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        } 
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    return playlist;
  }
  
  /**
   * Reads the persisted status rather than the instance field, so the checks below work from any
   * component holding a Context; gives UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  public static String getActionPrefix() { return "com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager."; }
  
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
  
  /**
   * A null playlist, a null or empty file name, or a failed write all end in ERROR_SAVING with an
   * error broadcast instead of PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return; 
      try {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      } catch (IOException iOException) {
        iOException.printStackTrace();
      }  
    } 
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Changes must go through here so the field and the preference read by readStatus stay in step.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    saveStatusPref("STATUS", playlistStatus);
  }
  
  private void broadcastSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void saveStatusPref(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the calling thread, so the new status is stored before
        // the job's next step runs.
        editor.commit();
      } 
    } 
  }
  
  /**
   * The status extra is always present; the file name and playlist id are added only when
   * non-null, so receivers must treat them as optional.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.ralnetra.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.ralnetra.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader is left running while the status is SAVING, so a save in progress is not cut short
    // when the service is destroyed.
    if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
    if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return; 
    String action = intent.getAction();
    if ("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.ralnetra.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.ralnetra.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (fileName == null || "".equals(fileName)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // Cancellation can come from the CANCEL flag, from the loader being marked cancelled, or
      // from the expander, and it wins over whatever loadPlaylist returned.
      if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          intent = new Intent();
          intent.setAction("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", fileName);
          intent.putExtra("com.ralnetra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(intent);
        } 
      } else {
        // Reached for a missing, stale or unreadable file or a failed load; the status extra tells
        // receivers which.
        intent = new Intent();
        intent.setAction("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ralnetra.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.ralnetra.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
      } 
      return;
    } 
    if ("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.EXPAND".equals(action)) {
      boolean saveAfterExpanding;
      setStatus(PlaylistStatus.EXPANDING);
      Playlist current = currentPlaylist;
      if (current != null) {
        String playlistId = current.id;
        // Each of the four array ids is passed to getStringArray, so the intent must supply all of
        // them.
        int filesResId = intent.getIntExtra("com.ralnetra.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.ralnetra.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.ralnetra.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.ralnetra.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.ralnetra.PlaylistManager.extra.FILENAME");
        // A null file name passes this check, in which case savePlaylist later reports
        // ERROR_SAVING.
        if (!"".equals(fileName) && intent.getBooleanExtra("com.ralnetra.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
          saveAfterExpanding = true;
        } else {
          saveAfterExpanding = false;
        } 
        Playlist playlist;
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, current.id);
          return;
        } else if (current != null) {
          Resources resources = getResources();
          if (resources != null) {
            // The expander starts from the current playlist's id and name and then copies its base
            // path, description, creator and image, so the expanded playlist keeps that metadata.
            this.expander = new Playlist.PlaylistExpander(current.id, current.name);
            if (this.expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.basePath = current.basePath;
              playlistExpander.description = current.description;
              playlistExpander.creator = current.creator;
              playlistExpander.image = current.image;
              playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            } 
          } else {
            playlist = null;
          } 
        } else {
          playlist = null;
        } 
        // Checked after expand returns, so a cancel during expansion discards the result even if
        // build produced a playlist.
        if (this.expander != null && this.expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            intent = new Intent();
            intent.setAction("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra("com.ralnetra.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcaster.sendBroadcast(intent);
          } 
          // The save runs only after the EXPANDED broadcast, so receivers see the expanded
          // playlist before its saved or error broadcast.
          if (saveAfterExpanding)
            savePlaylist(playlist, fileName); 
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } 
        return;
      } 
      // Reached only when there was no current playlist; the error broadcast then carries neither
      // a file name nor an id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    } 
    if ("com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.ralnetra.PlaylistManager.extra.FILENAME"));
      return;
    } 
    // Cancellation itself is handled in onStartCommand.
    "com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may still be working, so it marks the running
    // loader and expander directly; the intent is still passed to the superclass afterwards.
    if (intent != null && "com.ralnetra.Audioplayer_1614703536_506f0a1c1c.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(intent, flags, startId);
  }
}
